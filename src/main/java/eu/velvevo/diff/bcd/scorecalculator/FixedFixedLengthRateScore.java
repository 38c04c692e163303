package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Score total d'un noeud à valeur : un score fixe pour le noeud, un score fixe pour la valeur, et la longueur de la valeur divisée par
 * 2^fLengthRate.
 */
public class FixedFixedLengthRateScore implements IDiffScoreCalculator {

  protected int fNodeScore;
  protected int fValueScore;
  protected int fLengthRate;

  public FixedFixedLengthRateScore(int pNodeScore, int pValueScore, int pLengthRate) {
    fNodeScore = pNodeScore;
    fValueScore = pValueScore;
    fLengthRate = pLengthRate;
  }

  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    String vValue = pNode.getValue();
    // For example, node 2, value 3, rate 2 and a 10-char value give 2 + 3 + (10 >> 2) = 7. A null
    // value counts as length 0.
    return fNodeScore + fValueScore + ((vValue != null ? vValue.length() : 0) >> fLengthRate);
  }

  @Override
  public String getScoreCalculatorName() {
    return "FixedFixedLengthRate"; //$NON-NLS-1$
  }

  /** Vrai pour la même instance, ou la même classe avec les mêmes trois valeurs. */
  public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther) {
    if (pOther == this)
      return true;
    // The classes must match exactly, so a subclass never counts as the same calculator as its
    // parent.
    if (pOther == null || pOther.getClass() != getClass())
      return false;
    FixedFixedLengthRateScore vOther = (FixedFixedLengthRateScore) pOther;
    return vOther.fNodeScore == fNodeScore && vOther.fValueScore == fValueScore && vOther.fLengthRate == fLengthRate;
  }
}

package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Calcule le score total d'un noeud.
 */
public interface IDiffScoreCalculator {

  /**
   * Total score of one node. The four similitude scores of a B/C pair must sum to the totals of B
   * and C.
   */
  int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext);

  String getScoreCalculatorName();
}

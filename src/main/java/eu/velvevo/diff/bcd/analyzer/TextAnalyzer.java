package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.UpdateValue;
import eu.velvevo.diff.bcd.difference.UpdateValueDelta;
import eu.velvevo.diff.bcd.scorecalculator.FixedFixedLengthRateScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultEquivalent;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;

import java.util.LinkedList;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * implement the BCD text similitude algorithme
 */

public class TextAnalyzer extends FixedFixedLengthRateScore  implements IDiffAnalyzer, IDiffAnalyzerInitFromXml {
  
  /** Indique qu'il faut calculer la similitué en fonction de la distance Levenshtein entre les deux Texts.</br>
   * Par défaut: non (=false): on décide plutôt d'égalité sans considérer du taux de similitude des Texts.
   **/ 
  protected boolean fUseLevenshteinScore = false;

  /** Indique que le résultat calculé doit contenir un delta.</br>
   * Par défaut: non (=false)
     **/
  protected boolean fUseDiffDelta = false;

  /** Indique qu'il faut regrouper les deltas par mots.</br>
   * Ignoré si {@link #fUseLevenshteinScore}=false </br>
   * Par défaut: non (=false)
     **/
  protected boolean fWordWrap = false;
  
  /** Service de diff appelé lorsque {@link #fUseLevenshteinScore}=true || {@link #fUseDiffDelta}=true */
  protected StringDiff fStringDiff;
  
  public TextAnalyzer() {
    this(512, 512, 3);
  }
  
  /**
   * Constructeur demandant les différents poids (en points) sera associés aux noeuds dans l'algorithme de calcul de la différence.</br>
   * <ul>
   * <li><b>pNodeScore:</b> poids (en points) accordé au nœud ainsi qu'à chacun de ses enfants</li>
   * <li><b>pValueScore:</b> poids (en points) associé à la valeur (Text, Attr, Comment, Prolog, PI...) du nœud. </br>
   * Quand {@link #fUseLevenshteinScore}=true et que les deux Texts sont inégaux: 
   * la similitude est calculée en fonction de la distance de diff Levenhstein.</li>
   * <li><b>pLengthRate:</b> puissance de division de la longueur de la valeur pour réduire d'autant le poids de la valeur du nœud</li>
   * </ul>
   */
  public TextAnalyzer(int pNodeScore, int pValueScore, int pLengthRate) {
    super(pNodeScore, pValueScore,pLengthRate);
  }
  
  public boolean isUseLevenshteinScore() {
    return fUseLevenshteinScore;
  }

  public boolean isUseDiffDelta() {
    return fUseDiffDelta;
  }

  /**
   * Défini si la distance de Levenshtein doit être utilisée pour calculer la similitude entre deux textes.</br>
   * Dans ce cas la différence est associée au scoreValue en fonction de la change pourcentuelle
   */
  public TextAnalyzer setUseLevenshteinScore(boolean pUseLevenshteinScore) {
    fUseLevenshteinScore = pUseLevenshteinScore;
    // The diff service is created lazily and shared by all three options. Turning an option off
    // never releases it.
    if(pUseLevenshteinScore && fStringDiff == null) {
      fStringDiff = new StringDiff();
    }
    return this;
  }

  /**
   * Défini si un delta doit être attaché à la différence.
   */
  public TextAnalyzer setUseDiffDelta(boolean pUseDiffDelta) {
    fUseDiffDelta = pUseDiffDelta;
    if(pUseDiffDelta && fStringDiff == null) {
      fStringDiff = new StringDiff();
    }
    return this;
  }

  /**
   * Défini si les deltas calculés doivent être regroupés par mots.
   */
  public TextAnalyzer setWordWrap(boolean pWordWrap) {
    fWordWrap = pWordWrap;
    if(pWordWrap && fStringDiff == null) {
      fStringDiff = new StringDiff();
    }
    return this;
  }

  public StringDiff getStringDiff() {
    if(fStringDiff == null) {
      fStringDiff = new StringDiff();
    }
    return fStringDiff;
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return pCandidate.getType() == getNodeType() && isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext));
  }
  
  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // The Levenshtein path runs only when the values differ. At least one value is then non-empty,
    // so vLevMax is at least 1 and the division below cannot be by zero.
    if (pBase.getValue().equals(pCandidate.getValue())) {
      return new SimilResultEquivalent(pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext));
    } else {
      // Deux textes qui ne sont pas égaux peuvent avoir une similitude partielle
      int vNodeScore = fNodeScore * 2;
      int vTotalScore = pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext);
      int vValueScore = vTotalScore - vNodeScore;
      IDiffSimilResult vResult;
      // fStringDiff is non-null here only if the flag was turned on through
      // setUseLevenshteinScore.
      if(fUseLevenshteinScore) {
        LinkedList<StringDiff.Diff> vDeltas = fStringDiff.diff_main(pBase.getValue(), pCandidate.getValue());
        fStringDiff.diff_cleanupSemantic(vDeltas);
        if(fWordWrap) {
          // The distance below is computed on the cleaned-up deltas, and on the word-grouped
          // deltas when enabled. Word grouping therefore changes the score, not only the delta.
          vDeltas = fStringDiff.diff_wrapWord(vDeltas);
        }
        int vLev = fStringDiff.diff_levenshtein(vDeltas);
        int vLevMax = Math.max(pBase.getValue().length(), pCandidate.getValue().length());
        // Multiplying before dividing keeps precision, and the division truncates. For example, a
        // value score of 876, a distance of 3 and a longest length of 12 give 219 changed points.
        // With a total of 1900, 1681 points remain equivalent.
        int vChanges = vValueScore * vLev / vLevMax;
        if(fUseDiffDelta) {
          // The delta attached is the same list that produced the score.
          vResult = new UpdateValueDelta(pBase, pCandidate, vDeltas).setNewScores(vTotalScore -vChanges, 0, vChanges, 0);
        } else { 
          // Parti la distance de Levenhstein entre les textes
          vResult = new UpdateValue(pBase,  pCandidate).setNewScores(vTotalScore - vChanges, 0, vChanges, 0);
        }
      } else {
        if(fUseDiffDelta) {
          // Without Levenshtein, the delta is left for UpdateValueDelta to compute with the shared
          // service, which setUseDiffDelta(true) has created.
          vResult = new UpdateValueDelta(pBase, pCandidate, fStringDiff).setNewScores(vNodeScore, 0, vValueScore, 0);
        } else {
          // Les deux Texts sont differents mais il n'y pas de calcul de Levenshtein entre les deux
          vResult = new UpdateValue(pBase,pCandidate).setNewScores(vNodeScore, 0, vValueScore, 0);
        }
      }
      // The result is dropped as soon as it cannot beat the best result so far, before the score
      // assertion runs.
      if (pPreviousBestResult != null && pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) {
        return IDiffSimilResult.ABORTED;
      }
      assert DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext);
      return vResult;
    }
  }
  
  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    // nothing to do
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    // deja implemente par nous. 
    return this;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    String vVal = pAtts.getValue("nodeWeight");
    if(vVal != null) {
      // A missing attribute keeps the value set by the constructor.
      fNodeScore = Integer.parseInt(vVal);
    }
    vVal = pAtts.getValue("valueWeight");    
    if(vVal != null) {
      fValueScore = Integer.parseInt(vVal);
    }
    vVal = pAtts.getValue("lengthValueRate");    
    if(vVal != null) {
      fLengthRate = Integer.parseInt(vVal);
    }
    // The setters are used instead of the fields so that the diff service is created when an
    // option needs it.
    setUseLevenshteinScore(Options.isTrue(pAtts.getValue("useLevenshteinScore")));
    String useDiffDelta = pAtts.getValue("useDiffDelta");
    setUseDiffDelta(Options.isTrue(useDiffDelta));
    // The value "word" turns on word grouping. The delta flag follows Options.isTrue on that same
    // value.
    setWordWrap(useDiffDelta != null && useDiffDelta.equals("word"));
    return null;
  }
  
  protected short getNodeType() {
    return Node.TEXT_NODE;
  }
}

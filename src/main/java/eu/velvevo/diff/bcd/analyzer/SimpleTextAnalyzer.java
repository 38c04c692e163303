package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.UpdateValue;
import eu.velvevo.diff.bcd.scorecalculator.FixedFixedLengthRateScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultEquivalent;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;
import eu.velvevo.xml.xpath.functions.FuncNormalizeSpace;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Compares two text nodes by their values: an exact match, or optionally a match after whitespace
 * normalization, counts as full equivalence, and any other difference counts as a full value
 * change. The analyzer is also its own total score calculator.
 */
public class SimpleTextAnalyzer extends FixedFixedLengthRateScore  implements IDiffAnalyzer, IDiffAnalyzerInitFromXml {

  /**
   * Indique qu'il faut considérer que les deux textes sont équivalents si après collapse des WS il n'y a plus de difference.</br>
   * Par défaut: non (=false)
   **/
  protected boolean  fFixWhitespace = false;

  
  public SimpleTextAnalyzer() {
    // Default weights: 512 points for the node, 512 for the value, and 3 as the length rate.
    this(512, 512, 3);
  }
  
  /**
   * Constructeur demandant les différents poids (en points) sera associés aux noeuds dans l'algorithme de calcul de la différence.</br>
   * <ul>
   * <li><b>pNodeScore:</b> poids (en points) accordé au nœud ainsi qu'à chacun de ses enfants</li>
   * <li><b>pValueScore:</b> poids (en points) associé à la valeur (Text, Attr, Comment, Prolog, PI...) du nœud</li>
   * <li><b>pLengthRate:</b> puissance de division de la longueur de la valeur pour réduire d'autant le poids de la valeur du nœud</li>
   * </ul>
   */
  public SimpleTextAnalyzer(int pNodeScore, int pValueScore, int pLengthRate) {
    super(pNodeScore, pValueScore, pLengthRate);
  }
  
  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Only candidates of the same node type that use an identical score calculator are compared,
    // so both total scores are built the same way.
    return pCandidate.getType() == getNodeType() && isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext));
  }
  
  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // The whitespace-normalized comparison runs only when fixWhiteSpace is set. Either match gives
    // full equivalence, scored as the sum of both total scores.
    if(fFixWhitespace && FuncNormalizeSpace.fixWhiteSpace(pBase.getValue(), true, true).equals(FuncNormalizeSpace.fixWhiteSpace(pCandidate.getValue(), true, true)) ) {
      return new SimilResultEquivalent(pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext));  
    } else if (pBase.getValue().equals(pCandidate.getValue())) {
      return new SimilResultEquivalent(pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext));
    } else {
      // Deux textes qui ne sont pas égaux peuvent avoir une similitue partielle
      int vNodeScore = fNodeScore * 2;
      int vTotalScore = pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext);
      // Each side keeps fNodeScore as its node share, and the rest of the combined total counts as
      // changed value. For example, totals of 1000 and 900 with fNodeScore 512 give 1024 for the
      // nodes and 876 for the value.
      int vValueScore = vTotalScore - vNodeScore;
      IDiffSimilResult vResult = new UpdateValue(pBase, pCandidate).setNewScores(vNodeScore, 0, vValueScore, 0);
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
    // rien à faire
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    // deja implemente par nous. 
    return this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    // This resets the flag on every call. Returning null means this element takes no nested
    // configuration.
    fFixWhitespace = Options.isTrue(pAtts.getValue("fixWhiteSpace"));    
    return null;
  }
  
  protected short getNodeType() {
    // The node type accepted by isSimilComputable. Subclasses override this to target another
    // type.
    return Node.TEXT_NODE;
  }
}

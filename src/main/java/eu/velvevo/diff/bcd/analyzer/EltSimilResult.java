package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.difference.AddNode;
import eu.velvevo.diff.bcd.difference.RemoveNode;
import eu.velvevo.diff.bcd.difference.UpdateAttr;
import eu.velvevo.diff.bcd.utils.SimilResultBase;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Résultat de la similitude de deux éléments : les résultats et différences de leurs attributs, puis de leurs enfants dans l'ordre de B.
 */
public class EltSimilResult extends SimilResultBase {

  /**
   * fBNode is the element that attribute and added-child differences refer to.
   */
  protected IDiffCNode fCNode;
  protected IDiffBNode fBNode;

  /** Résultats des attributs comparés et différences des attributs d'un seul coté. */
  protected List<Object> fAttrs;

  /** Résultats des enfants comparés et différences des enfants supprimés ou ajoutés, dans l'ordre de B. */
  protected List<Object> fChildren = new ArrayList<>();

  /**
   * pMaxAttr only presizes fAttrs, and pEquivalences is the starting equivalence score.
   */
  public EltSimilResult(IDiffCNode pCNode, IDiffBNode pBNode, int pEquivalences, int pMaxAttr) {
    fCNode = pCNode;
    fBNode = pBNode;
    fEquivalences = pEquivalences;
    fAttrs = new ArrayList<>(pMaxAttr);
  }

  /**
   * All four scores of a sub-result are added in, so this result covers the whole subtree.
   */
  public void addScores(IDiffSimilResult pResult) {
    fEquivalences += pResult.getEquivalencesScore();
    fChanges += pResult.getChangesScore();
    fAdds += pResult.getAddsScore();
    fRemoves += pResult.getRemovesScore();
  }

  public void addEquivalencesScore(int pScore) {
    fEquivalences += pScore;
  }

  public void addChangesScore(int pScore) {
    fChanges += pScore;
  }

  /** Un couple d'attributs comparés. */
  public void addAttrResult(IDiffSimilResult pResult) {
    addScores(pResult);
    fAttrs.add(pResult);
  }

  /** Un attribut seulement en B (pCAttr null) ou seulement en C (pBAttr null). */
  public void addAttrAlone(IDiffBNode pBAttr, IDiffCNode pCAttr, IDiffContext.IDiffContextInternal pContext) {
    // Exactly one side is expected, and with both null, pCAttr.getTotalScore throws
    // NullPointerException.
    if (pBAttr != null)
      fRemoves += pBAttr.getTotalScore(pContext);
    else
      fAdds += pCAttr.getTotalScore(pContext);
    fAttrs.add(new UpdateAttr(fBNode, pBAttr, pCAttr));
  }

  /** Un couple d'enfants comparés. */
  public void addChildResult(IDiffSimilResult pResult) {
    addScores(pResult);
    fChildren.add(pResult);
  }

  public void addRemovedChild(IDiffBNode pBChild, IDiffContext.IDiffContextInternal pContext) {
    // The removed child's total score counts entirely as removed.
    fRemoves += pBChild.getTotalScore(pContext);
    fChildren.add(new RemoveNode(pBChild));
  }

  /** Un enfant de C inséré après les pOffset premiers enfants de B. */
  public void addAddedChild(IDiffCNode pCChild, int pOffset, IDiffContext.IDiffContextInternal pContext) {
    fAdds += pCChild.getTotalScore(pContext);
    // The addition is anchored in the base element.
    fChildren.add(new AddNode(pCChild, fBNode, pOffset));
  }

  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    // Attribute differences are always appended before child differences.
    buildDifferncesFirsts(pDifferencesToAppend, pContext);
    buildDifferncesLasts(pDifferencesToAppend, pContext);
  }

  /** Les différences des attributs. */
  protected void buildDifferncesFirsts(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    buildDifferences(fAttrs, pDifferencesToAppend, pContext);
  }

  /** Les différences des enfants. */
  protected void buildDifferncesLasts(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    buildDifferences(fChildren, pDifferencesToAppend, pContext);
  }

  protected static void buildDifferences(List<Object> pItems, List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    // Each item is either a sub-result, expanded in place and in order, or a ready difference, and
    // any other type throws ClassCastException.
    for (Object vItem : pItems) {
      if (vItem instanceof IDiffSimilResult)
        ((IDiffSimilResult) vItem).buildDifferences(pDifferencesToAppend, pContext);
      else
        pDifferencesToAppend.add((IDifference) vItem);
    }
  }
}

package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference.EXpMode;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.w3c.dom.Node;

/**
 * Utilitaires des analyzers et des différences.
 */
public class DiffUtils {

  /** Vrai si le résultat n'est pas abandonné et que tout son score est en équivalences. */
  public static boolean isPerfectMatch(IDiffSimilResult pResult) {
    // ABORTED is checked first, so it is never reported as perfect, even if its scores are equal.
    return pResult != IDiffSimilResult.ABORTED && pResult.getEquivalencesScore() == pResult.getTotalScore();
  }

  /**
   * Vérifie que les scores du résultat ont pour somme les scores totaux de B et de C.
   *
   * @return true, pour être appelé dans un assert.
   * @throws AssertionError
   *           sinon.
   */
  public static boolean assertTotalScores(IDiffBNode pBase, IDiffCNode pCandidate, IDiffSimilResult pResult, IDiffContext.IDiffContextInternal pContext) {
    int vBTotal = pBase.getTotalScore(pContext);
    int vCTotal = pCandidate.getTotalScore(pContext);
    // Every result must account for both trees. For example, B at 10 and C at 12 require a result
    // total of 22.
    if (pResult.getTotalScore() != vBTotal + vCTotal)
      throw new AssertionError("Scores unbalanced : result " + pResult.getTotalScore() + " != base " + vBTotal + " + candidate " + vCTotal); //$NON-NLS-1$
    return true;
  }

  public static IDiffNode firstChild(IDiffNode pNode) {
    IDiffNode[] vChildren = pNode.getChildren();
    // Returns null when there are no children. getChildren is dereferenced, so it must not return
    // null.
    return vChildren.length > 0 ? vChildren[0] : null;
  }

  /** XPath absolu du noeud dans son arbre, en mode prefix. */
  public static StringBuilder appendHRXP(StringBuilder pSb, IDiffNode pNode) {
    return appendXP(pSb, pNode, EXpMode.prefix);
  }

  /** XPath absolu du noeud dans son arbre : "/" pour le document, "/doc[1]" pour l'élément racine... */
  public static StringBuilder appendXP(StringBuilder pSb, IDiffNode pNode, EXpMode pXpMode) {
    if (pNode.getType() == Node.DOCUMENT_NODE)
      return pSb.append('/');
    IDiffNode vParent = pNode.getParent();
    // The document parent is skipped, so the root element yields "/doc[1]" and not "//doc[1]".
    if (vParent != null && vParent.getType() != Node.DOCUMENT_NODE)
      appendXP(pSb, vParent, pXpMode);
    pSb.append('/');
    return appendStep(pSb, pNode, pXpMode);
  }

  /** XPath de pNode relatif à son ancêtre pFrom ; "." pour le même noeud. */
  public static StringBuilder appendRelativeXP(StringBuilder pSb, IDiffNode pFrom, IDiffNode pNode, EXpMode pXpMode) {
    if (pNode == pFrom)
      return pSb.append('.');
    IDiffNode vParent = pNode.getParent();
    // The path stops at pFrom. If pFrom is not an ancestor, the path runs from the tree root,
    // without a leading slash.
    if (vParent != pFrom && vParent != null) {
      appendRelativeXP(pSb, pFrom, vParent, pXpMode);
      pSb.append('/');
    }
    return appendStep(pSb, pNode, pXpMode);
  }

  protected static StringBuilder appendStep(StringBuilder pSb, IDiffNode pNode, EXpMode pXpMode) {
    switch (pNode.getType()) {
    case Node.ATTRIBUTE_NODE:
      pSb.append('@');
      // Attributes get no wildcard and no rank. Wildcard mode falls back to the local name, and
      // the early return skips the rank.
      return appendName(pSb, pNode, pXpMode == EXpMode.wildcard ? EXpMode.localName : pXpMode);
    case Node.TEXT_NODE:
      pSb.append("text()"); //$NON-NLS-1$
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      pSb.append("processing-instruction()"); //$NON-NLS-1$
      break;
    case Node.COMMENT_NODE:
      pSb.append("comment()"); //$NON-NLS-1$
      break;
    default:
      if (pXpMode == EXpMode.wildcard)
        pSb.append('*');
      else
        appendName(pSb, pNode, pXpMode);
    }
    // Rang parmi les frères de même pas.
    int vRank = 1;
    IDiffNode vParent = pNode.getParent();
    if (vParent != null) {
      for (IDiffNode vSibling : vParent.getChildren()) {
        if (vSibling == pNode)
          break;
        // Elements count only siblings with the same namespace and local name, compared with ==,
        // so those strings must be shared instances. In wildcard mode any element counts. Text,
        // comments and PIs count by type alone.
        if (vSibling.getType() == pNode.getType() && (pXpMode == EXpMode.wildcard || pNode.getType() != Node.ELEMENT_NODE || (vSibling.getNs() == pNode.getNs() && vSibling.getLName() == pNode.getLName())))
          vRank++;
      }
    }
    // The rank starts at 1, so the third same-named element among its siblings gets "[3]".
    return pSb.append('[').append(vRank).append(']');
  }

  protected static StringBuilder appendName(StringBuilder pSb, IDiffNode pNode, EXpMode pXpMode) {
    switch (pXpMode) {
    case prefix:
      return pSb.append(pNode.getQName());
    case namespace:
      // This uses the Q{ns}local form. A node without a namespace gets only its local name.
      if (pNode.getNs() != null)
        pSb.append("Q{").append(pNode.getNs()).append('}'); //$NON-NLS-1$
      return pSb.append(pNode.getLName());
    default:
      return pSb.append(pNode.getLName());
    }
  }

  /** Balise ouvrante lisible : &lt;qname a="v"&gt;. */
  public static StringBuilder appendHROpenTag(StringBuilder pSb, IDiffNode pNode) {
    pSb.append('<').append(pNode.getQName());
    IDiffNode[] vAtts = pNode.getAttributes();
    if (vAtts != null)
      for (IDiffNode vAtt : vAtts)
        pSb.append(' ').append(vAtt.getQName()).append("=\"").append(vAtt.getValue()).append('"'); //$NON-NLS-1$
    return pSb.append('>');
  }

  /** Balise fermante lisible : &lt;/qname&gt;. */
  public static StringBuilder appendHRCloseTag(StringBuilder pSb, IDiffNode pNode) {
    return pSb.append("</").append(pNode.getQName()).append('>'); //$NON-NLS-1$
  }
}

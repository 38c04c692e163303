package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffMixCtViewer;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffNodeFilter.EFilterResult;
import eu.velvevo.diff.tree.api.IDiffNodeTreeWalker;
import eu.velvevo.diff.tree.api.IDiffScanner;

/**
 * Vue d'un contenu mixte : le texte des noeuds acceptés par le filtre (textes), à travers les noeuds sautés (inline elts) ; les noeuds rejetés (extra nodes)
 * ne comptent pas.
 */
public class DiffMixCtViewer<N extends IDiffNode> implements IDiffMixCtViewer<N> {

  protected N fRoot;

  protected IDiffNodeFilter fFilter;

  /** Calculée au premier appel. */
  protected String fStringView;

  public DiffMixCtViewer(N pRoot, IDiffNodeFilter pFilter) {
    fRoot = pRoot;
    fFilter = pFilter;
  }

  @Override
  public String getStringView() {
    // The text is cached and never recomputed, so later changes to the tree are not reflected.
    if (fStringView == null) {
      StringBuilder vBuf = new StringBuilder();
      IDiffNodeTreeWalker vWalker = new DiffNodeTreeWalker(fRoot, fFilter);
      IDiffNode vNode;
      while ((vNode = vWalker.nextNode()) != null) {
        String vValue = vNode.getValue();
        // Elements and documents have a null value: an accepted element adds only its descendants'
        // text.
        if (vValue != null)
          vBuf.append(vValue);
      }
      fStringView = vBuf.toString();
    }
    return fStringView;
  }

  @Override
  public IDiffScanner<N> createScanner() {
    return new DiffMixCtScanner();
  }

  protected EFilterResult filter(IDiffNode pNode) {
    // With no filter every node is accepted, so comment and PI values also count as text.
    return fFilter != null ? fFilter.acceptNode(pNode) : EFilterResult.accept;
  }

  /**
   * Scanner des marques du contenu de la racine, dans l'ordre du document : pour un noeud accepté startNode, ses caractères puis endNode ; pour un noeud sauté
   * startNode, les marques de ses enfants puis endNode ; pour un noeud rejeté startNode puis endNode. Enfin la marque root, définitive.
   */
  protected class DiffMixCtScanner implements IDiffScanner<N> {

    /** Null avant la première marque. */
    protected MarkType fMark;

    protected IDiffNode fNode;

    /** Résultat du filtre pour fNode (hors marque root). */
    protected EFilterResult fNodeFilter;

    /** La valeur de fNode s'il est accepté ("" si null), sinon null. */
    protected String fText;

    protected int fOffset;

    @Override
    public MarkType nextMark() {
      // The first call moves to the root's first child, or straight to root when the root has no
      // children.
      if (fMark == null) {
        goToFirstChildOrEnd(fRoot);
        return fMark;
      }
      switch (fMark) {
        case startNode:
          // An accepted element has "" as its text, so it goes on to its children instead of
          // characters.
          if (fText != null && fText.length() > 0) {
            fMark = MarkType.character;
            fOffset = 0;
          } else if (fNodeFilter == EFilterResult.reject) {
            setEndNode();
          } else {
            goToFirstChildOrEnd(fNode);
          }
          break;
        case character:
          fOffset++;
          // A text has no children, so after its last character comes its endNode, with offset
          // equal to the text length.
          if (fOffset >= fText.length())
            goToFirstChildOrEnd(fNode);
          break;
        case endNode:
          IDiffNode vNext = fNode.getNextSibling();
          if (vNext != null) {
            setStartNode(vNext);
          } else {
            IDiffNode vParent = fNode.getParent();
            // Climbing back up to the root ends the scan: the root gets the root mark, never an
            // endNode.
            if (vParent == null || vParent == fRoot)
              setRoot();
            else {
              // setNode recomputes the filter result and text for the parent, so its endNode
              // offset is its own text length.
              setNode(vParent);
              setEndNode();
            }
          }
          break;
        case root:
          break;
      }
      return fMark;
    }

    /** Sur le début ou les caractères de pNode (non rejeté) : son premier enfant, sinon sa fin (root pour la racine). */
    protected void goToFirstChildOrEnd(IDiffNode pNode) {
      IDiffNode vFirstChild = DiffUtils.firstChild(pNode);
      if (vFirstChild != null)
        setStartNode(vFirstChild);
      else if (pNode == fRoot)
        setRoot();
      else
        setEndNode();
    }

    protected void setNode(IDiffNode pNode) {
      fNode = pNode;
      fNodeFilter = filter(pNode);
      if (fNodeFilter == EFilterResult.accept) {
        String vValue = pNode.getValue();
        fText = vValue != null ? vValue : "";
      } else
        fText = null;
    }

    protected void setStartNode(IDiffNode pNode) {
      setNode(pNode);
      fMark = MarkType.startNode;
      fOffset = 0;
    }

    /** Fin de fNode : l'offset est la longueur de son texte s'il est accepté. */
    protected void setEndNode() {
      fMark = MarkType.endNode;
      // For an accepted text "abc" the end offset is 3; for skipped or rejected nodes it is 0.
      fOffset = fText != null ? fText.length() : 0;
    }

    protected void setRoot() {
      fMark = MarkType.root;
      fNode = fRoot;
      fNodeFilter = null;
      fText = null;
      fOffset = 0;
    }

    @Override
    public MarkType getCurrentMark() {
      return fMark;
    }

    @SuppressWarnings("unchecked")
    @Override
    public N getCurrentMarkNode() {
      return (N) fNode;
    }

    @Override
    public char getCurrentMarkChar() {
      // Valid because character marks only exist for 0 <= fOffset < fText.length().
      return fMark == MarkType.character ? fText.charAt(fOffset) : 0;
    }

    @Override
    public int getCurrentMarkCharOffset() {
      return fMark == MarkType.character || fMark == MarkType.endNode ? fOffset : 0;
    }

    @Override
    public void goToEndNode() {
      // Has no effect on other marks. On an accepted text it drops the remaining characters.
      if (fMark == MarkType.startNode)
        setEndNode();
    }
  }
}

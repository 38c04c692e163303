package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffNodeTreeWalker;

/**
 * Parcours des descendants d'une racine (jamais la racine, jamais les attributs) dans l'ordre du document, selon un filtre optionnel.
 */
public class DiffNodeTreeWalker implements IDiffNodeTreeWalker {

  protected IDiffNode fRoot;

  protected IDiffNodeFilter fFilter;

  /** Le dernier noeud renvoyé (la racine au départ), null une fois le parcours fini. */
  protected IDiffNode fCurrent;

  public DiffNodeTreeWalker(IDiffNode pRoot, IDiffNodeFilter pFilterOrNull) {
    fRoot = pRoot;
    fFilter = pFilterOrNull;
    // The walk starts on the root, so the first nextNode goes below it and the root is never
    // returned.
    fCurrent = pRoot;
  }

  @Override
  public IDiffNode nextNode() {
    if (fCurrent == null)
      return null;
    // Children of an accepted node are visited right after it.
    IDiffNode vNext = DiffUtils.firstChild(fCurrent);
    // Once null is returned, fCurrent stays null and every later call returns null.
    fCurrent = findFrom(vNext != null ? vNext : nextAfter(fCurrent));
    return fCurrent;
  }

  /** Avant le premier noeud, le noeud courant est la racine : il n'y a alors rien après son sous-arbre. */
  @Override
  public IDiffNode nextSiblingOrUncle() {
    if (fCurrent == null)
      return null;
    fCurrent = findFrom(nextAfter(fCurrent));
    return fCurrent;
  }

  /** Le premier noeud retenu par le filtre à partir de pNode (compris), null si aucun. */
  protected IDiffNode findFrom(IDiffNode pNode) {
    IDiffNode vNode = pNode;
    while (vNode != null) {
      switch (fFilter != null ? fFilter.acceptNode(vNode) : IDiffNodeFilter.EFilterResult.accept) {
        case accept:
          return vNode;
        case skip:
          IDiffNode vCh = DiffUtils.firstChild(vNode);
          // A skipped leaf moves on to the next node after it.
          vNode = vCh != null ? vCh : nextAfter(vNode);
          break;
        case reject:
          vNode = nextAfter(vNode);
          break;
      }
    }
    return null;
  }

  /** Le noeud suivant pNode hors de son sous-arbre, sans sortir de la racine. */
  protected IDiffNode nextAfter(IDiffNode pNode) {
    // Stopping at fRoot keeps the root's siblings and ancestors out of the walk.
    for (IDiffNode vNode = pNode; vNode != null && vNode != fRoot; vNode = vNode.getParent()) {
      IDiffNode vNext = vNode.getNextSibling();
      if (vNext != null)
        return vNext;
    }
    return null;
  }
}

package eu.velvevo.diff.tree.api;

/**
 * Parcours des descendants d'un noeud, dans l'ordre du document.
 */
public interface IDiffNodeTreeWalker {

  /** Le noeud suivant, null à la fin. */
  IDiffNode nextNode();

  /** Le noeud suivant sans parcourir le sous-arbre du noeud courant, null à la fin. */
  IDiffNode nextSiblingOrUncle();
}

package eu.velvevo.diff.tree.api;

/**
 * Filtre de noeuds pour les parcours d'arbre.
 */
public interface IDiffNodeFilter {

  public static enum EFilterResult {
    /** Le noeud est retenu et ses enfants parcourus. */
    accept,
    /** Le noeud n'est pas retenu mais ses enfants sont parcourus. */
    skip,
    /** Ni le noeud ni ses enfants. */
    reject
  }

  /**
   * The shown walker and scanner never pass their own root to this method.
   */
  EFilterResult acceptNode(IDiffNode pNode);
}

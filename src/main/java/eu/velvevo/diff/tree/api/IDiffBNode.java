package eu.velvevo.diff.tree.api;

/**
 * Un noeud de l'arbre de base (B).
 */
public interface IDiffBNode extends IDiffNode {
}

package eu.velvevo.diff.tree.api;

/**
 * Un noeud de l'arbre candidat (C).
 */
public interface IDiffCNode extends IDiffNode {
}

package eu.velvevo.diff.bcd.api;

/**
 * Schéma qui choisit l'analyzer des noeuds.
 */
public interface IDiffSchema {
}

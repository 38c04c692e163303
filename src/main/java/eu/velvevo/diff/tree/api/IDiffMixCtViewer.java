package eu.velvevo.diff.tree.api;

/**
 * Vue d'un contenu mixte : son texte "plein" et ses scanners.
 */
public interface IDiffMixCtViewer<N extends IDiffNode> {

  /**
   * In DiffMixCtViewer this is the same text, in the same order, as a scanner's character marks.
   */
  String getStringView();

  IDiffScanner<N> createScanner();
}

package eu.velvevo.diff.tree.api;

/**
 * Parcours marque par marque d'un contenu mixte (début et fin de noeud, caractère, racine).
 */
public interface IDiffScanner<N extends IDiffNode> {

  /**
   * root is the last mark: once it is reached, nextMark keeps returning it.
   */
  public static enum MarkType {
    startNode, endNode, character, root
  }

  /** Avance d'une marque et renvoie son type. */
  MarkType nextMark();

  MarkType getCurrentMark();

  N getCurrentMarkNode();

  /**
   * Returns 0 when the current mark is not a character.
   */
  char getCurrentMarkChar();

  /** Index du caractère dans son texte, longueur du texte sur sa fin, 0 sinon. */
  int getCurrentMarkCharOffset();

  /** Sur un début de noeud, saute à la fin de ce noeud. */
  void goToEndNode();
}

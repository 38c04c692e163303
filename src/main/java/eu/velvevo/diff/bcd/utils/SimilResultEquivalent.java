package eu.velvevo.diff.bcd.utils;

/**
 * Résultat d'une équivalence parfaite : aucune différence.
 */
public class SimilResultEquivalent extends SimilResultBase {

  /**
   * Changes, adds and removes stay 0, so the total score equals pEquivalences.
   */
  public SimilResultEquivalent(int pEquivalences) {
    fEquivalences = pEquivalences;
  }
}

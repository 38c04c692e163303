package eu.velvevo.diff.bcd.api;

import java.util.List;

/**
 * Résultat de la similitude entre un BNode et un CNode.
 * <p>
 * Les quatre scores d'un couple B/C ont pour somme les scores totaux de B et de C.
 */
public interface IDiffSimilResult {

  /** Résultat d'un calcul abandonné : se compare par identité. */
  public static final IDiffSimilResult ABORTED = new IDiffSimilResult() {
    // Every score of ABORTED is 0, so its scores cannot tell it apart from a real result. Callers
    // compare it with == ABORTED.
    @Override
    public int getEquivalencesScore() {
      return 0;
    }

    @Override
    public int getChangesScore() {
      return 0;
    }

    @Override
    public int getAddsScore() {
      return 0;
    }

    @Override
    public int getRemovesScore() {
      return 0;
    }

    @Override
    public int getTotalScore() {
      return 0;
    }

    // Appends nothing, so an aborted result never adds differences to the list.
    @Override
    public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    }
  };

  int getEquivalencesScore();

  int getChangesScore();

  int getAddsScore();

  int getRemovesScore();

  /** La somme des quatre scores. */
  int getTotalScore();

  /** Ajoute les différences de ce résultat. */
  void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext);
}

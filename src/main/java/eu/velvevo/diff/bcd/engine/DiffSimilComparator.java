package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffSimilResult;

/**
 * Compare les résultats de similitude en cours de calcul à un meilleur résultat.
 */
public class DiffSimilComparator {

  /**
   * Indique si pResult a déjà perdu contre pBest : son score perdu (total - équivalences), qui ne fait que croître pendant le calcul, dépasse
   * celui de pBest.
   *
   * @return false si pBest est null.
   */
  public boolean isAlreadyWorst(IDiffSimilResult pResult, IDiffSimilResult pBest) {
    if (pBest == null)
      return false;
    // For example, a total of 10 with equivalences of 4 loses 6, which is already worse than a
    // best that loses 5. Equal losses return false.
    return pResult.getTotalScore() - pResult.getEquivalencesScore() > pBest.getTotalScore() - pBest.getEquivalencesScore();
  }
}

/*
 * Holds the four scores of a similarity result (equivalences, changes, adds and removes), whose
 * sum is the total score.
 */
package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;

import java.util.List;

/**
 * Base des résultats de similitude : les quatre scores.
 */
public abstract class SimilResultBase implements IDiffSimilResult {

  protected int fEquivalences;
  protected int fChanges;
  protected int fAdds;
  protected int fRemoves;

  @Override
  public int getEquivalencesScore() {
    return fEquivalences;
  }

  @Override
  public int getChangesScore() {
    return fChanges;
  }

  @Override
  public int getAddsScore() {
    return fAdds;
  }

  @Override
  public int getRemovesScore() {
    return fRemoves;
  }

  @Override
  public int getTotalScore() {
    return fEquivalences + fChanges + fAdds + fRemoves;
  }

  /**
   * The order is equivalences, adds, changes, removes, not the order of the getters:
   * setNewScores(2, 3, 0, 1) gives adds 3, removes 1 and a total of 6.
   */
  public SimilResultBase setNewScores(int pEquivalences, int pAdds, int pChanges, int pRemoves) {
    fEquivalences = pEquivalences;
    fAdds = pAdds;
    fChanges = pChanges;
    fRemoves = pRemoves;
    return this;
  }

  /** Ajoute ce résultat s'il est lui-même une différence. */
  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    // A result that is not itself an IDifference, such as SimilResultEquivalent, appends nothing.
    if (this instanceof IDifference)
      pDifferencesToAppend.add((IDifference) this);
  }
}

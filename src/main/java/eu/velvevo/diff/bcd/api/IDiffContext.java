package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.bcd.engine.DiffSimilComparator;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.List;

/**
 * Contexte d'une comparaison : ses différences.
 */
public interface IDiffContext {

  /**
   * Differences of this comparison. Results add theirs through buildDifferences, which takes a
   * list of the same element type.
   */
  List<IDifference> getDifferences();

  /**
   * Partie du contexte utilisée par les analyzers.
   */
  public interface IDiffContextInternal extends IDiffContext {

    DiffSimilComparator getSimilComparator();

    /**
     * Gives the analyzer that handles a given node.
     */
    IDiffAnalyzer findAnalyzer(IDiffNode pNode);
  }
}

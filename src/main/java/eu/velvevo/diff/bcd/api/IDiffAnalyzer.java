package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Analyse la similitude entre un BNode et un CNode.
 */
public interface IDiffAnalyzer {

  /** Indique si la similitude entre les deux noeuds peut être calculée par cet analyzer. */
  boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext);

  /**
   * Calcule la similitude des deux noeuds.
   *
   * @return Le résultat, ou {@link IDiffSimilResult#ABORTED} dès qu'il ne peut plus battre pPreviousBestResult.
   */
  IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult);

  /** Appelé une fois pour chaque noeud des deux arbres, avant toute comparaison. */
  void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext);

  /**
   * Gives the score of a whole node. By the rule on IDiffSimilResult, the four scores of a B/C
   * pair sum to the totals this calculator gives for B and for C.
   */
  IDiffScoreCalculator getTotalScoreCalculator();

  /**
   * Un analyzer qui porte un schéma pour les noeuds sous le sien.
   */
  public interface IDiffAnalyzerParentable extends IDiffAnalyzer {

    /**
     * The schema governs the nodes below this analyzer's own node, not that node itself.
     */
    IDiffSchema getSchema();

    void setSchema(IDiffSchema pSchema);
  }
}

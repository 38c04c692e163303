package eu.velvevo.diff.bcd.scorecalculator;

/**
 * Score par unité de longueur de texte.
 */
public interface ILengthRateScore {

  /**
   * Rate by which a node's text length contributes to its score.
   */
  int getLengthRate();
}

package eu.velvevo.diff.bcd.scorecalculator;

/**
 * Score fixe rattaché à la valeur d'un noeud.
 */
public interface IFixedValueScore {

  /**
   * Fixed score added for the node's value, whatever the value's length.
   */
  int getValueScore();
}

package eu.velvevo.diff.bcd.analyzer;

/**
 * Compare deux attributs (par leur valeur) comme {@link SimpleTextAnalyzer}.
 */
public class AttrAnalyzer extends SimpleTextAnalyzer {

  @Override
  protected short getNodeType() {
    return 2;
  }
}

package eu.velvevo.diff.bcd.analyzer;

/**
 * Compare deux documents comme deux éléments : par leurs enfants.
 */
public class DocumentAnalyzer extends EltHomonymAnalyzer {

  @Override
  protected short getNodeType() {
    return 9;
  }
}

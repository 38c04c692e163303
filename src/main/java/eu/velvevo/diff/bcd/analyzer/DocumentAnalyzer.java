package eu.velvevo.diff.bcd.analyzer;

import org.w3c.dom.Node;

/**
 * Compare deux documents comme deux éléments : par leurs enfants.
 */
public class DocumentAnalyzer extends EltHomonymAnalyzer {

  @Override
  protected short getNodeType() {
    // Documents are still matched on namespace, local name and calculator.
    return Node.DOCUMENT_NODE;
  }
}

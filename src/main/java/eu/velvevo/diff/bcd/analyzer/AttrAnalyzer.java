package eu.velvevo.diff.bcd.analyzer;

import org.w3c.dom.Node;

/**
 * Compare deux attributs (par leur valeur) comme {@link SimpleTextAnalyzer}.
 */
public class AttrAnalyzer extends SimpleTextAnalyzer {

  @Override
  protected short getNodeType() {
    // Only the node type changes, and the value comparison is inherited.
    return Node.ATTRIBUTE_NODE;
  }
}

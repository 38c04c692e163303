package eu.velvevo.diff.bcd.analyzer;

import org.w3c.dom.Node;

/**
 * Compare deux commentaires comme {@link SimpleTextAnalyzer}.
 */
public class CommentAnalyzer extends SimpleTextAnalyzer {

  @Override
  protected short getNodeType() {
    // Only the node type changes, and comments are compared by value.
    return Node.COMMENT_NODE;
  }
}

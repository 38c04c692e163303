package eu.velvevo.diff.bcd.analyzer;

/**
 * Compare deux commentaires comme {@link SimpleTextAnalyzer}.
 */
public class CommentAnalyzer extends SimpleTextAnalyzer {

  @Override
  protected short getNodeType() {
    return 8;
  }
}

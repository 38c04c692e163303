/*
 * Compares processing instructions the same way as text nodes, but only when the base and the
 * candidate have the same target, read through getLName.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import org.w3c.dom.Node;

/**
 * Compare deux processing instructions de même cible comme {@link SimpleTextAnalyzer}.
 */
public class PIAnalyzer extends SimpleTextAnalyzer {

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // The == compares the two name objects by identity, as EltHomonymAnalyzer does for names.
    return super.isSimilComputable(pBase, pCandidate, pContext) && pCandidate.getLName() == pBase.getLName();
  }

  @Override
  protected short getNodeType() {
    return Node.PROCESSING_INSTRUCTION_NODE;
  }
}

/*
 * Describes replacing a whole base node by a candidate node, keeping both and counting the change
 * as pure loss. DiffEngine builds one for the two roots when their similarity is aborted and
 * scores it with autoComputeScores. The result renders either as a readable line or as a replace
 * element. That element locates the B node and holds the C subtree.
 */
package eu.velvevo.diff.bcd.difference;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultBase;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

/**
 * Le BNode est supprimé et le CNode inséré à sa place.
 */
public class AddRemoveNodes extends SimilResultBase implements IDifference.IReplaceNode {

  protected IDiffBNode fBNode;
  protected IDiffCNode fCNode;

  public AddRemoveNodes(IDiffBNode pBNode, IDiffCNode pCNode) {
    fBNode = pBNode;
    fCNode = pCNode;
  }

  /** Scores : le total de C en ajouts, celui de B en suppressions. */
  public AddRemoveNodes autoComputeScores(IDiffContext.IDiffContextInternal pContext) {
    // Arguments are (equivalences, adds, changes, removes). With a B total of 5 and a C total of
    // 7, this gives adds 7, removes 5 and a total of 12, which equals B plus C.
    setNewScores(0, fCNode.getTotalScore(pContext), 0, fBNode.getTotalScore(pContext));
    return this;
  }

  @Override
  public IDiffBNode getBNodeToRemove() {
    return fBNode;
  }

  @Override
  public IDiffCNode getCNodeToAdd() {
    return fCNode;
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder("Replace: "); //$NON-NLS-1$
    DiffUtils.appendHRXP(vSb, fBNode);
    return vSb.append(" : ").append(fCNode).toString(); //$NON-NLS-1$
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, pXpMode))); //$NON-NLS-1$
    pWriter.startElement(NS, LNAME_REPLACE, QNAME_REPLACE, pBufferAtts);
    fCNode.toXml(pWriter, pBufferAtts);
    pWriter.endElement(NS, LNAME_REPLACE, QNAME_REPLACE);
  }
}

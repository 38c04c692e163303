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
  public void toXmlB2C(ISerializerHandler p_xds, SaxAttributes p_attsAbove, EXpMode p_xpMode, Object... p_xt1s) throws Exception {
    p_attsAbove.reset();
    p_attsAbove.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, p_xpMode))); //$NON-NLS-1$
    p_xds.startElement(NS, LNAME_REPLACE, QNAME_REPLACE, p_attsAbove);
    fCNode.toXml(p_xds, p_attsAbove);
    p_xds.endElement(NS, LNAME_REPLACE, QNAME_REPLACE);
  }
}

package eu.velvevo.diff.bcd.difference;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

/**
 * Le CNode est inséré dans le BNode parent, après ses pOffset premiers enfants.
 */
public class AddNode implements IDifference.IAddNode {

  protected IDiffCNode fCNode;
  protected IDiffBNode fParent;
  protected int fOffset;

  public AddNode(IDiffCNode pCNode, IDiffBNode pParent, int pOffset) {
    fCNode = pCNode;
    fParent = pParent;
    fOffset = pOffset;
  }

  @Override
  public IDiffCNode getCNodeToAdd() {
    return fCNode;
  }

  @Override
  public IDiffBNode getParentInsertBNode() {
    return fParent;
  }

  @Override
  public int getOffsetInsertion() {
    return fOffset;
  }

  @Override
  public IAddNode setInsertionPointInBase(IDiffBNode p_bNode, int p_offset) {
    fParent = p_bNode;
    fOffset = p_offset;
    return this;
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder("Add: "); //$NON-NLS-1$
    DiffUtils.appendHRXP(vSb, fParent);
    return vSb.append(" @").append(fOffset).append(" : ").append(fCNode).toString(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void toXmlB2C(ISerializerHandler p_xds, SaxAttributes p_attsAbove, EXpMode p_xpMode, Object... p_xt1s) throws Exception {
    p_attsAbove.reset();
    p_attsAbove.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fParent, p_xpMode))); //$NON-NLS-1$
    p_attsAbove.add("offset", Integer.toString(fOffset)); //$NON-NLS-1$
    p_xds.startElement(NS, LNAME_ADD, QNAME_ADD, p_attsAbove);
    fCNode.toXml(p_xds, p_attsAbove);
    p_xds.endElement(NS, LNAME_ADD, QNAME_ADD);
  }
}

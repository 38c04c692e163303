/*
 * Difference recording a candidate node inserted into a base parent after a number of its
 * children. It renders the insertion either as one text line or as an add element that wraps the
 * candidate node's own XML. setInsertionPointInBase moves the parent and the offset together and
 * returns the same instance.
 */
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
  /**
   * Number of base children that come before the insertion, with 0 meaning first. For example, a C
   * child placed after the couple with B index 1 gets key 4 in alignment, which gives offset 2.
   */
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
  public IAddNode setInsertionPointInBase(IDiffBNode pBNode, int pOffset) {
    fParent = pBNode;
    fOffset = pOffset;
    return this;
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder("Add: "); //$NON-NLS-1$
    // The path written is the parent's, because the added node belongs to the candidate tree.
    DiffUtils.appendHRXP(vSb, fParent);
    return vSb.append(" @").append(fOffset).append(" : ").append(fCNode).toString(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception {
    // The caller reuses this buffer across differences, so it is reset here. It is passed again to
    // fCNode.toXml after startElement has used it.
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fParent, pXpMode))); //$NON-NLS-1$
    pBufferAtts.add("offset", Integer.toString(fOffset)); //$NON-NLS-1$
    pWriter.startElement(NS, LNAME_ADD, QNAME_ADD, pBufferAtts);
    fCNode.toXml(pWriter, pBufferAtts);
    pWriter.endElement(NS, LNAME_ADD, QNAME_ADD);
  }
}

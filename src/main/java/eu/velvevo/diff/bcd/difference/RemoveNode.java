/*
 * Describes deleting one base node with nothing put in its place; it only carries the B node and
 * renders it as a readable line or an XML element.
 */
package eu.velvevo.diff.bcd.difference;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

/**
 * Le BNode est supprimé.
 */
public class RemoveNode implements IDifference.IRemoveNode {

  protected IDiffBNode fBNode;

  public RemoveNode(IDiffBNode pBNode) {
    fBNode = pBNode;
  }

  @Override
  public IDiffBNode getBNodeToRemove() {
    return fBNode;
  }

  @Override
  public String toHumanReadable() {
    return DiffUtils.appendHRXP(new StringBuilder("Rem: "), fBNode).toString(); //$NON-NLS-1$
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, pXpMode))); //$NON-NLS-1$
    // The rem element stays empty: the nodeXp attribute, the B node's absolute XPath in the
    // requested mode, is all that is needed to delete the node.
    pWriter.startElement(NS, LNAME_REM, QNAME_REM, pBufferAtts);
    pWriter.endElement(NS, LNAME_REM, QNAME_REM);
  }
}

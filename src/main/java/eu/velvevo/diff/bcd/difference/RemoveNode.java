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
  public void toXmlB2C(ISerializerHandler p_xds, SaxAttributes p_attsAbove, EXpMode p_xpMode, Object... p_xt1s) throws Exception {
    p_attsAbove.reset();
    p_attsAbove.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, p_xpMode))); //$NON-NLS-1$
    p_xds.startElement(NS, LNAME_REM, QNAME_REM, p_attsAbove);
    p_xds.endElement(NS, LNAME_REM, QNAME_REM);
  }
}

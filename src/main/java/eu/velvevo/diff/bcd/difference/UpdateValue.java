/*
 * Describes replacing the value of a base node with the candidate node's value. The old value is
 * read from fBNode and the new one from fCNode on each call. Both show in the readable line, while
 * the XML form carries only the new value.
 */
package eu.velvevo.diff.bcd.difference;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultBase;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

/**
 * La valeur du BNode (texte, attribut, commentaire, PI) est remplacée par celle du CNode.
 */
public class UpdateValue extends SimilResultBase implements IDifference.IUpdateValue {

  protected IDiffBNode fBNode;
  protected IDiffCNode fCNode;

  public UpdateValue(IDiffBNode pBNode, IDiffCNode pCNode) {
    fBNode = pBNode;
    fCNode = pCNode;
  }

  @Override
  public IDiffBNode getBNodeText() {
    return fBNode;
  }

  @Override
  public String getNewText() {
    // Read from the candidate on each call, so it follows fCNode's current value.
    return fCNode.getValue();
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder("Val: "); //$NON-NLS-1$
    DiffUtils.appendHRXP(vSb, fBNode);
    return vSb.append(" : '").append(fBNode.getValue()).append("' -> '").append(getNewText()).append('\'').toString(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, pXpMode))); //$NON-NLS-1$
    pWriter.startElement(NS, LNAME_VAL, QNAME_VAL, pBufferAtts);
    // The new text is the whole content of the val element; the old value is not written, and
    // nodeXp only locates the node to change.
    pWriter.characters(getNewText());
    pWriter.endElement(NS, LNAME_VAL, QNAME_VAL);
  }
}

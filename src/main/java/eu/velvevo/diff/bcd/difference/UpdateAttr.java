/*
 * Describes an attribute found on only one side of an element. fBElt is the base element, fBAttr
 * the base attribute if any, and fCAttr the candidate one if any. It renders as a readable line or
 * as an attr element naming the attribute.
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
 * Un attribut présent d'un seul coté : ajouté à l'élément B (pBAttr null) ou supprimé (pCAttr null). Une valeur changée est un
 * {@link UpdateValue} sur l'attribut.
 */
public class UpdateAttr implements IDifference.IUpdateAttr {

  protected IDiffBNode fBElt;
  protected IDiffBNode fBAttr;
  protected IDiffCNode fCAttr;

  public UpdateAttr(IDiffBNode pBElt, IDiffBNode pBAttr, IDiffCNode pCAttr) {
    fBElt = pBElt;
    fBAttr = pBAttr;
    fCAttr = pCAttr;
  }

  @Override
  public IDiffBNode getBElt() {
    return fBElt;
  }

  @Override
  public IDiffBNode getBAttr() {
    return fBAttr;
  }

  @Override
  public IDiffCNode getCAttr() {
    return fCAttr;
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = DiffUtils.appendHRXP(new StringBuilder("Attr: "), fBElt); //$NON-NLS-1$
    // At least one of fBAttr and fCAttr must be non-null, and the name is taken from the candidate
    // when present. An added lang="fr" on /doc[1] prints as: Attr: /doc[1]/@lang : '' -> 'fr'.
    vSb.append("/@").append((fCAttr != null ? fCAttr : fBAttr).getQName()).append(" : '"); //$NON-NLS-1$ //$NON-NLS-2$
    vSb.append(fBAttr != null ? fBAttr.getValue() : "").append("' -> '"); //$NON-NLS-1$ //$NON-NLS-2$
    return vSb.append(fCAttr != null ? fCAttr.getValue() : "").append('\'').toString(); //$NON-NLS-1$
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBElt, pXpMode))); //$NON-NLS-1$
    pBufferAtts.add("name", (fCAttr != null ? fCAttr : fBAttr).getQName()); //$NON-NLS-1$
    // The value attribute is written only for an added attribute, so its absence marks a removal;
    // nodeXp locates the element, not the attribute.
    if (fCAttr != null)
      pBufferAtts.add("value", fCAttr.getValue()); //$NON-NLS-1$
    pWriter.startElement(NS, LNAME_ATTR, QNAME_ATTR, pBufferAtts);
    pWriter.endElement(NS, LNAME_ATTR, QNAME_ATTR);
  }
}

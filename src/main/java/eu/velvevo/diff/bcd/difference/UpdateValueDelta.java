/*
 * Describes a value change as a sequence of equal, deleted and inserted fragments instead of the
 * whole new text. The list is either given by the caller or computed from the two values by
 * StringDiff. Both the readable line and the XML form walk it in order, marking only deletions and
 * insertions.
 */
package eu.velvevo.diff.bcd.difference;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

import java.util.LinkedList;
import java.util.List;

/**
 * La valeur du BNode est changée en celle du CNode, exprimée par un delta (égalités, suppressions, insertions).
 */
public class UpdateValueDelta extends UpdateValue implements IDifference.IUpdateValueDelta {

  protected LinkedList<StringDiff.Diff> fDeltas;

  public UpdateValueDelta(IDiffBNode pBNode, IDiffCNode pCNode, LinkedList<StringDiff.Diff> pDeltas) {
    super(pBNode, pCNode);
    fDeltas = pDeltas;
  }

  /** Calcule le delta (diff_main puis diff_cleanupSemantic) des deux valeurs. */
  public UpdateValueDelta(IDiffBNode pBNode, IDiffCNode pCNode, StringDiff pStringDiff) {
    this(pBNode, pCNode, pStringDiff.diff_main(pBNode.getValue(), pCNode.getValue()));
    // Runs after this(...) has stored the list and cleans it up in place: diff_cleanupSemantic
    // replaces the contents of the same LinkedList, so fDeltas needs no new assignment.
    pStringDiff.diff_cleanupSemantic(fDeltas);
  }

  @Override
  public List<StringDiff.Diff> getDeltas() {
    return fDeltas;
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder("Delta: "); //$NON-NLS-1$
    DiffUtils.appendHRXP(vSb, fBNode);
    vSb.append(" : "); //$NON-NLS-1$
    // Deltas EQUAL 'a', DELETE 'b', INSERT 'c' print as a[-[b]-][+[c]+].
    for (StringDiff.Diff vDiff : fDeltas) {
      switch (vDiff.operation) {
      case DELETE:
        vSb.append("[-[").append(vDiff.text).append("]-]"); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      case INSERT:
        vSb.append("[+[").append(vDiff.text).append("]+]"); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      default:
        vSb.append(vDiff.text);
      }
    }
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, pXpMode))); //$NON-NLS-1$
    pWriter.startElement(NS, LNAME_DELTA, QNAME_DELTA, pBufferAtts);
    // Cleared after opening the delta element so that the del and ins children are written with no
    // attributes.
    pBufferAtts.reset();
    for (StringDiff.Diff vDiff : fDeltas) {
      switch (vDiff.operation) {
      case DELETE:
        pWriter.startElement(NS, IDelText.LNAME_DEL, IDelText.QNAME_DEL, pBufferAtts);
        pWriter.characters(vDiff.text);
        pWriter.endElement(NS, IDelText.LNAME_DEL, IDelText.QNAME_DEL);
        break;
      case INSERT:
        pWriter.startElement(NS, IInsText.LNAME_INS, IInsText.QNAME_INS, pBufferAtts);
        pWriter.characters(vDiff.text);
        pWriter.endElement(NS, IInsText.LNAME_INS, IInsText.QNAME_INS);
        break;
      default:
        // Equal text is written straight into the delta element, so its equal and ins text
        // together give the new value.
        pWriter.characters(vDiff.text);
      }
    }
    pWriter.endElement(NS, LNAME_DELTA, QNAME_DELTA);
  }
}

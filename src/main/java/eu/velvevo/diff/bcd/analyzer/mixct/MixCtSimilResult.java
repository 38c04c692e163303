/*
 * Records, in order, how the mixed content of one B element maps to its C counterpart, and turns
 * that record into a difference report. The analyzer calls the on… callbacks in document order,
 * and each call adds an entry through append. Open C inline elements take later entries as
 * children until their own C end arrives, so the entries form a tree of linked lists.
 * buildDifferences must run before output: it fills the nested sub-difference lists and adds this
 * result only when some entry is a change. toHumanReadable and toXmlB2C then walk the same chain,
 * and each inline start entry relies on its following end entry to close what it opened.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.diff.bcd.analyzer.EltSimilResult;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class MixCtSimilResult extends EltSimilResult implements IMixCtSimilResult, IDifference.IUpdateMixCt {

  /**
   * Head and tail of the top-level entry chain; the tail may be an open InlineElt, which then
   * takes new entries into its own child list instead of gaining a sibling.
   */
  protected DiffAbstract fFirstDiff, fLastDiff;
  /**
   * Optional filter from the analyzer; when it exists and does not accept an added or removed
   * extra node, that node is written as a plain add or remove element instead of a mixed-content
   * insert or delete.
   */
  protected IDiffNodeFilter fExtraNodeShownFilter;

  /**
   * Compares exact classes, so only B and C end markers count; move detection uses this to skip
   * runs of end markers that carry no content.
   */
  protected static boolean isEnd(DiffAbstract pDiff) {
    return pDiff.getClass() == EndBInlineElt.class || pDiff.getClass() == EndCInlineElt.class;
  }

  /**
   * One entry in a singly linked chain; fNext is the following sibling at the same nesting level.
   */
  protected static abstract class DiffAbstract {

    protected DiffAbstract fNext;

    protected abstract void toHR(StringBuilder pSb);

    protected void toHROtherDiffs(StringBuilder pSb) {
    }

    /**
     * Default for entries that do not override it: the entry counts as a change.
     */
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      return true;
    }

    /**
     * Returns the new tail, which append stores as fLastDiff; InlineElt overrides this to keep
     * itself as the tail while it is open.
     */
    protected DiffAbstract appendDiff(DiffAbstract pDiff) {
      this.fNext = pDiff;
      return pDiff;
    }

    public abstract void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception;

    @Override
    public String toString() {
      StringBuilder vSb = new StringBuilder();
      toHR(vSb);
      return vSb.toString();
    }
  }

  /**
   * Text shared by both sides, kept as a start offset plus a length into the B text node; it needs
   * no outer instance because it only writes B text.
   */
  public static class TextSimil extends DiffAbstract {
    protected IDiffBNode fBNode;
    protected int fStartOffset;
    protected int fLength;

    public TextSimil(IDiffBNode pBNode, int pStartOffset, int pLength) {
      this.fBNode = pBNode;
      this.fStartOffset = pStartOffset;
      this.fLength = pLength;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      // With value "hello", start 1 and length 3, this appends characters 1 to 3, "ell".
      pSb.append(this.fBNode.getValue(), this.fStartOffset, this.fStartOffset + this.fLength);
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // Unchanged text is written as plain characters, so it appears inside the output like normal
      // content.
      pWriter.characters(this.fBNode.getValue().substring(this.fStartOffset, this.fStartOffset + this.fLength));
    }

    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      // Shared text never makes the mixed content differ.
      return false;
    }
  }

  /**
   * B text removed from offset fStartOffset up to, but not including, fEndOffset; being an inner
   * class, it reaches the outer result's B node to build relative paths.
   */
  public class TextDel extends DiffAbstract {
    protected IDiffBNode fTextBNode;
    protected int fStartOffset;
    protected int fEndOffset;

    public TextDel(IDiffBNode pBNode, int pStartOffset, int pEndOffset) {
      this.fTextBNode = pBNode;
      this.fStartOffset = pStartOffset;
      this.fEndOffset = pEndOffset;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[-[");
      pSb.append(this.fTextBNode.getValue(), this.fStartOffset, this.fEndOffset);
      pSb.append("]-]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // The attribute buffer is shared by every entry, so each writer clears it before adding its
      // own attributes.
      pBufferAtts.reset();
      // The path from this result's B node to the text node is built in a pooled builder, which is
      // turned into a string and released.
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
          DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fTextBNode, pXpMode)));
      pBufferAtts.add("start", Integer.toString(this.fStartOffset));
      pBufferAtts.add("end", Integer.toString(this.fEndOffset));
      pWriter.startElement(NS, LNAME_MCDEL, QNAME_MCDEL, pBufferAtts);
      pWriter.endElement(NS, LNAME_MCDEL, QNAME_MCDEL);
    }
  }

  /**
   * C text [fStartOffset, fEndOffset) that is inserted into B at fBInsertOffset within the anchor
   * node.
   */
  public class TextIns extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected int fStartOffset;
    protected int fEndOffset;
    protected IDiffBNode fBInsertAnchor;
    protected int fBInsertOffset;

    public TextIns(IDiffCNode pCNode, int pStartOffset, int pEndOffset, IDiffBNode pBInsertAnchor, int pBInsertOffset) {
      this.fCNode = pCNode;
      this.fStartOffset = pStartOffset;
      this.fEndOffset = pEndOffset;
      this.fBInsertAnchor = pBInsertAnchor;
      this.fBInsertOffset = pBInsertOffset;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[+[");
      pSb.append(this.fCNode.getValue(), this.fStartOffset, this.fEndOffset);
      pSb.append("]+]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
          DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fBInsertAnchor, pXpMode)));
      pBufferAtts.add("offset", Integer.toString(this.fBInsertOffset));
      pWriter.startElement(NS, LNAME_MCINS, QNAME_MCINS, pBufferAtts);
      pWriter.characters(this.fCNode.getValue().substring(this.fStartOffset, this.fEndOffset));
      pWriter.endElement(NS, LNAME_MCINS, QNAME_MCINS);
    }

  }

  /**
   * An extra (non-inline) node present on both sides; its own similarity result supplies the
   * sub-differences.
   */
  public static class ExtraNodeSimil extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected IDiffSimilResult fSimilResult;
    protected List<IDifference> fSubDiffs;

    public ExtraNodeSimil(IDiffCNode pCNode, IDiffSimilResult pResult) {
      this.fCNode = pCNode;
      this.fSimilResult = pResult;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append(this.fCNode.toString());
    }

    /**
     * fSubDiffs stays null until buildDifferences finds an imperfect match, so this prints nothing
     * before that call.
     */
    @Override
    protected void toHROtherDiffs(StringBuilder pSb) {
      if (this.fSubDiffs != null) {
        for (IDifference vDiff : this.fSubDiffs) {
          if (pSb.length() > 0) {
            pSb.append("\n");
          }
          pSb.append(vDiff.toHumanReadable());
        }
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // Without sub-differences, or when it is not an element, the C node is copied as is.
      // Otherwise the sub-difference elements go between its start tag and its children.
      if (!DiffUtils.isPerfectMatch(this.fSimilResult) && this.fCNode.getType() == Node.ELEMENT_NODE) {
        pBufferAtts.reset();
        IDiffNode[] vAtts = this.fCNode.getAttributes();
        if (vAtts != null) {
          for (IDiffNode vAttr : vAtts) {
            vAttr.toXml(pWriter, pBufferAtts);
          }
        }
        pWriter.startElement(this.fCNode.getNs(), this.fCNode.getLName(), this.fCNode.getQName(), pBufferAtts);
        if (this.fSubDiffs != null) {
          for (IDifference vDiff : this.fSubDiffs) {
            vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
          }
        }
        for (IDiffNode vCh : this.fCNode.getChildren()) {
          vCh.toXml(pWriter, pBufferAtts);
        }
        pWriter.endElement(this.fCNode.getNs(), this.fCNode.getLName(), this.fCNode.getQName());
      } else {
        this.fCNode.toXml(pWriter, pBufferAtts);
      }
    }

    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      // A perfect nested match gives neither sub-differences nor a change flag.
      boolean vHasDiff = !DiffUtils.isPerfectMatch(this.fSimilResult);
      if (vHasDiff) {
        this.fSubDiffs = new ArrayList<>();
        this.fSimilResult.buildDifferences(this.fSubDiffs, pContext);
      }
      return vHasDiff;
    }
  }

  /**
   * A whole C extra node added at an offset within a B anchor node.
   */
  public class ExtraNodeAdd extends DiffAbstract {
    protected IDiffCNode fCNodeToAdd;
    protected IDiffBNode fBInsertAnchor;
    protected int fBInsertOffset;

    public ExtraNodeAdd(IDiffCNode pCNode, IDiffBNode pBInsertAnchor, int pBInsertOffset) {
      this.fCNodeToAdd = pCNode;
      this.fBInsertAnchor = pBInsertAnchor;
      this.fBInsertOffset = pBInsertOffset;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[+[");
      pSb.append(this.fCNodeToAdd.toString());
      pSb.append("]+]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
          DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fBInsertAnchor, pXpMode)));
      pBufferAtts.add("offset", Integer.toString(this.fBInsertOffset));
      // A null filter, or one that accepts the node, gives the mixed-content insert form with the
      // node inside; any other filter result gives the generic add element.
      if (MixCtSimilResult.this.fExtraNodeShownFilter != null
          && MixCtSimilResult.this.fExtraNodeShownFilter.acceptNode(this.fCNodeToAdd) != IDiffNodeFilter.EFilterResult.accept) {
        pWriter.startElement(NS, IAddNode.LNAME_ADD, IAddNode.QNAME_ADD, pBufferAtts);
        this.fCNodeToAdd.toXml(pWriter, pBufferAtts);
        pWriter.endElement(NS, IAddNode.LNAME_ADD, IAddNode.QNAME_ADD);
      } else {
        pWriter.startElement(NS, LNAME_MCINS, QNAME_MCINS, pBufferAtts);
        this.fCNodeToAdd.toXml(pWriter, pBufferAtts);
        pWriter.endElement(NS, LNAME_MCINS, QNAME_MCINS);
      }
    }
  }

  /**
   * A whole B extra node removed; its output is an empty marker that points at the node by
   * relative path.
   */
  public class ExtraNodeRemove extends DiffAbstract {
    protected IDiffBNode fBNodeToRem;

    public ExtraNodeRemove(IDiffBNode pBNode) {
      this.fBNodeToRem = pBNode;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[-[");
      pSb.append(this.fBNodeToRem.toString());
      pSb.append("]-]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
          DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fBNodeToRem, pXpMode)));
      if (MixCtSimilResult.this.fExtraNodeShownFilter != null
          && MixCtSimilResult.this.fExtraNodeShownFilter.acceptNode(this.fBNodeToRem) != IDiffNodeFilter.EFilterResult.accept) {
        pWriter.startElement(NS, IRemoveNode.LNAME_REM, IRemoveNode.QNAME_REM, pBufferAtts);
        pWriter.endElement(NS, IRemoveNode.LNAME_REM, IRemoveNode.QNAME_REM);
      } else {
        pWriter.startElement(NS, LNAME_MCDEL, QNAME_MCDEL, pBufferAtts);
        pWriter.endElement(NS, LNAME_MCDEL, QNAME_MCDEL);
      }
    }
  }

  /**
   * Base for C inline elements that contain content: entries arriving while it is open become its
   * children, and the matching EndCInlineElt becomes its next sibling.
   */
  public static abstract class InlineElt extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected DiffAbstract fFirstChildDiff;
    protected DiffAbstract fLastChildDiff;

    @Override
    protected DiffAbstract appendDiff(DiffAbstract pDiff) {
      // Only the end marker of this same C node closes the element. For example, entries Text,
      // Inline i, Text, End i give i one child Text, and End i as its sibling.
      if (this.fNext == null && pDiff.getClass() == EndCInlineElt.class && this.fCNode == ((EndCInlineElt) pDiff).fCNode) {
        this.fNext = pDiff;
        return pDiff;
      } else {
        if (this.fFirstChildDiff == null) {
          this.fLastChildDiff = pDiff;
          this.fFirstChildDiff = pDiff;
        } else {
          // Nested open elements pass the entry further down in the same way; this element is
          // returned so the parent's tail pointer stays on it.
          this.fLastChildDiff = this.fLastChildDiff.appendDiff(pDiff);
        }
        return this;
      }
    }

    /**
     * Depth-first search of the children and of nested inline elements for the start entry that
     * holds the given B node.
     */
    protected IStartBInlineElt lookForStartBNode(IDiffBNode pBNode) {
      for (DiffAbstract vDiff = this.fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext) {
        if (vDiff instanceof IStartBInlineElt && ((IStartBInlineElt) vDiff).getBNode() == pBNode) {
          return (IStartBInlineElt) vDiff;
        } else if (vDiff instanceof InlineElt) {
          IStartBInlineElt vStartBInlineElt = ((InlineElt) vDiff).lookForStartBNode(pBNode);
          if (vStartBInlineElt != null) {
            return vStartBInlineElt;
          }
        }
      }
      return null;
    }

    /**
     * True when the B end marker is the last content of this element: either it appears in the
     * child list followed only by end markers, or it lies the same way inside the last nested
     * inline element.
     */
    protected boolean isEndBInThisEndC(EndBInlineElt pEndBInline) {
      DiffAbstract vNext;
      for (vNext = this.fFirstChildDiff; vNext != null; vNext = vNext.fNext) {
        if (vNext == pEndBInline) {
          // The B end marker is itself an end marker, so this also accepts the case where it is
          // the last child.
          for (; vNext != null; vNext = vNext.fNext) {
            if (!isEnd(vNext)) {
              return false;
            }
          }
          return true;
        } else if (vNext instanceof InlineElt) {
          DiffAbstract vNext2;
          // A nested element is searched only when everything after it (its C end first) consists
          // of end markers; children [Text, Inline b, End b] search b, while [Inline b, End b,
          // Text] do not.
          for (vNext2 = vNext.fNext; vNext2 != null; vNext2 = vNext2.fNext) {
            if (!isEnd(vNext2)) {
              break;
            }
          }
          if (vNext2 == null && ((InlineElt) vNext).isEndBInThisEndC(pEndBInline)) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * A C inline element with no B counterpart: it is written as a wrap around existing content,
   * placed by B anchor and offset.
   */
  public class InlineEltAdd extends InlineElt {
    protected IDiffBNode fBInsertAnchor;
    protected int fBInsertOffset;

    public InlineEltAdd(IDiffCNode pCNode, IDiffBNode pBInsertAnchor, int pBInsertOffset) {
      this.fCNode = pCNode;
      this.fBInsertAnchor = pBInsertAnchor;
      this.fBInsertOffset = pBInsertOffset;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[+[");
      DiffUtils.appendHROpenTag(pSb, this.fCNode);
      pSb.append("]+]");
      for (DiffAbstract vDiff = this.fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext) {
        vDiff.toHR(pSb);
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
          DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fBInsertAnchor, pXpMode)));
      pBufferAtts.add("offset", Integer.toString(this.fBInsertOffset));
      // The wrapper and the C start tag both stay open; the EndCInlineElt that follows this entry
      // closes them.
      pWriter.startElement(NS, LNAME_MCWRAP, QNAME_MCWRAP, pBufferAtts);
      // Cleared again after the wrapper so that only the C attributes reach the inner start tag.
      pBufferAtts.reset();
      for (IDiffNode vAttr : this.fCNode.getAttributes()) {
        vAttr.toXml(pWriter, pBufferAtts);
      }
      pWriter.startElement(this.fCNode.getNs(), this.fCNode.getLName(), this.fCNode.getQName(), pBufferAtts);
      for (DiffAbstract vDiff = this.fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext) {
        vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
      }
    }

    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      // Children are still visited so that nested entries build their own sub-differences; an
      // added wrapper always counts as a change.
      for (DiffAbstract vDiff = this.fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext) {
        vDiff.buildDifferences(pDifferencesToAppend, pContext);
      }
      return true;
    }
  }

  /**
   * Shared by the two entries that can open a B inline element, so that onEndBInlineElt can find
   * either one by its B node.
   */
  protected static interface IStartBInlineElt {
    IDiffBNode getBNode();
  }

  /**
   * A B inline element matched to a C inline element; its two end markers may fall at different
   * places in the chain.
   */
  public static class InlineEltSimil extends InlineElt implements IStartBInlineElt {
    protected IDiffBNode fBNode;
    /**
     * Set by onEndBInlineElt; evalMoveBEnd leaves the status alone until this and the C end are
     * both present.
     */
    protected EndBInlineElt fEndBElt;
    protected IDiffSimilResult fSimilResult;
    /**
     * Attribute differences of the matched pair, filled by buildDifferences only for an imperfect
     * match.
     */
    protected List<IDifference> fAttrsDiffs;

    public InlineEltSimil(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pResult) {
      this.fCNode = pCNode;
      this.fBNode = pBNode;
      this.fSimilResult = pResult;
    }

    @Override
    public IDiffBNode getBNode() {
      return this.fBNode;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      DiffUtils.appendHROpenTag(pSb, this.fCNode);
      for (DiffAbstract vDiff = this.fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext) {
        vDiff.toHR(pSb);
      }
    }

    @Override
    protected void toHROtherDiffs(StringBuilder pSb) {
      if (this.fAttrsDiffs != null) {
        for (IDifference vDiff : this.fAttrsDiffs) {
          if (pSb.length() > 0) {
            pSb.append("\n");
          }
          pSb.append(vDiff.toHumanReadable());
        }
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      for (IDiffNode vAttr : this.fCNode.getAttributes()) {
        vAttr.toXml(pWriter, pBufferAtts);
      }
      // Attribute differences are written right after the start tag and before the child entries;
      // the following EndCInlineElt closes the tag.
      pWriter.startElement(this.fCNode.getNs(), this.fCNode.getLName(), this.fCNode.getQName(), pBufferAtts);
      if (this.fAttrsDiffs != null) {
        for (IDifference vDiff : this.fAttrsDiffs) {
          vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
        }
      }
      for (DiffAbstract vDiff = this.fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext) {
        vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
      }
    }

    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      DiffAbstract vDiff = this.fFirstChildDiff;
      boolean vHasDiff = !DiffUtils.isPerfectMatch(this.fSimilResult);
      if (vHasDiff) {
        this.fAttrsDiffs = new ArrayList<>();
        this.fSimilResult.buildDifferences(this.fAttrsDiffs, pContext);
      }
      // Each child is visited even after a change is found, because the call also builds nested
      // sub-difference lists that output needs.
      for (; vDiff != null; vDiff = vDiff.fNext) {
        if (!vHasDiff) {
          vHasDiff = vDiff.buildDifferences(pDifferencesToAppend, pContext);
        } else {
          vDiff.buildDifferences(pDifferencesToAppend, pContext);
        }
      }
      return vHasDiff;
    }

  }

  /**
   * Start of a B inline element that is unwrapped; it is not an InlineElt, so later entries stay
   * siblings and its end is a separate EndBInlineElt.
   */
  public class InlineEltRemove extends DiffAbstract implements IStartBInlineElt {
    protected IDiffBNode fInlineBNode;

    public InlineEltRemove(IDiffBNode pBNode) {
      this.fInlineBNode = pBNode;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[-[");
      DiffUtils.appendHROpenTag(pSb, this.fInlineBNode);
      pSb.append("]-]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
          DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fInlineBNode, pXpMode)));
      pWriter.startElement(NS, LNAME_MCUNWRAPSTART, QNAME_MCUNWRAPSTART, pBufferAtts);
      pWriter.endElement(NS, LNAME_MCUNWRAPSTART, QNAME_MCUNWRAPSTART);
    }

    @Override
    public IDiffBNode getBNode() {
      return this.fInlineBNode;
    }
  }

  /**
   * Outcome for a B end marker: at its matching place, placed elsewhere, or belonging to an
   * unwrapped element.
   */
  protected static enum EEndBInlineEltStatus {
    unchanged, moved, removed;
  }

  public class EndBInlineElt extends DiffAbstract {
    protected IDiffBNode fEndBNode;
    protected IStartBInlineElt fStartElt;
    /**
     * Null until known: removed is set at once for an unwrapped start, while a matched start gets
     * its status from evalMoveBEnd.
     */
    protected EEndBInlineEltStatus fStatus;

    public EndBInlineElt(IDiffBNode pBNode, IStartBInlineElt pStartElt) {
      this.fEndBNode = pBNode;
      this.fStartElt = pStartElt;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      // A placeholder is printed while the status has not been computed yet.
      if (this.fStatus == null) {
        pSb.append("]EndBInlineElt not computed]");
        return;
      }
      switch (this.fStatus) {
      case unchanged:
        break;
      case moved:
        pSb.append("[~[");
        DiffUtils.appendHRCloseTag(pSb, this.fEndBNode);
        pSb.append("]~]");
        break;
      default: // removed
        pSb.append("[-[");
        DiffUtils.appendHRCloseTag(pSb, this.fEndBNode);
        pSb.append("]-]");
        break;
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      switch (this.fStatus) {
      // An end at its matching place writes nothing; the C end marker closes the element.
      case unchanged:
        break;
      case moved:
        pBufferAtts.reset();
        pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
            DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fEndBNode, pXpMode)));
        pWriter.startElement(NS, LNAME_MCMOVEEND, QNAME_MCMOVEEND, pBufferAtts);
        pWriter.endElement(NS, LNAME_MCMOVEEND, QNAME_MCMOVEEND);
        break;
      default: // removed
        pBufferAtts.reset();
        pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(
            DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), MixCtSimilResult.this.fBNode, this.fEndBNode, pXpMode)));
        pWriter.startElement(NS, LNAME_MCUNWRAPEND, QNAME_MCUNWRAPEND, pBufferAtts);
        pWriter.endElement(NS, LNAME_MCUNWRAPEND, QNAME_MCUNWRAPEND);
        break;
      }
    }

    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      // Moved or removed ends count as changes.
      return this.fStatus != EEndBInlineEltStatus.unchanged;
    }
  }

  /**
   * Closes a C inline element; writing it ends the tag the start entry opened.
   */
  public static class EndCInlineElt extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected InlineElt fStartElt;

    public EndCInlineElt(IDiffCNode pCNode, InlineElt pStartElt) {
      this.fCNode = pCNode;
      this.fStartElt = pStartElt;
    }

    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      return false;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      // Added elements are marked with the insert brackets on both the open and the close tag.
      boolean vIsAdd = this.fStartElt.getClass() == InlineEltAdd.class;
      if (vIsAdd) {
        pSb.append("[+[");
      }
      DiffUtils.appendHRCloseTag(pSb, this.fCNode);
      if (vIsAdd) {
        pSb.append("]+]");
      }

    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pWriter.endElement(this.fCNode.getNs(), this.fCNode.getLName(), this.fCNode.getQName());
      // The mcWrap opened by InlineEltAdd is closed after the C element, mirroring the order in
      // which they were opened.
      if (this.fStartElt.getClass() == InlineEltAdd.class) {
        pWriter.endElement(NS, LNAME_MCWRAP, QNAME_MCWRAP);
      }
    }
  }

  /**
   * The filter is read once from the analyzer and used when added and removed extra nodes are
   * written.
   */
  public MixCtSimilResult(IDiffBNode pBNode, int pMaxAttr, MixCtAnalyzer pAnalyzer) {
    super(null, pBNode, 0, pMaxAttr);
    this.fExtraNodeShownFilter = pAnalyzer.getExtraNodeShownFilter();
  }

  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    // The inherited first and last steps come before and after this result's own entry, keeping
    // their order in the output list.
    buildDifferncesFirsts(pDifferencesToAppend, pContext);
    DiffAbstract vDiff = this.fFirstDiff;
    boolean vHasMixCtDiff = false;
    // The walk continues after the first change so that every entry still builds its nested
    // sub-differences.
    for (; vDiff != null; vDiff = vDiff.fNext) {
      if (!vHasMixCtDiff) {
        vHasMixCtDiff = vDiff.buildDifferences(pDifferencesToAppend, pContext);
      } else {
        vDiff.buildDifferences(pDifferencesToAppend, pContext);
      }
    }
    // The result adds itself once, only when some top-level entry reports a change.
    if (vHasMixCtDiff) {
      pDifferencesToAppend.add(this);
    }
    buildDifferncesLasts(pDifferencesToAppend, pContext);
  }

  @Override
  public void onSimilText(IDiffBNode pBText, int pBStartOffset, IDiffCNode pCText, int pCStartOffset, int pLen) {
    // Only the B side is kept, because output copies this text from the B node.
    append(new TextSimil(pBText, pBStartOffset, pLen));
  }

  @Override
  public void onAddCText(IDiffCNode pCText, int pCStartOffset, int pCEndOffset, IDiffBNode pBInsertAnchor, int pBInsertOffset) {
    append(new TextIns(pCText, pCStartOffset, pCEndOffset, pBInsertAnchor, pBInsertOffset));
  }

  @Override
  public void onRemoveBText(IDiffBNode pBText, int pBStartOffset, int pBEndOffset) {
    append(new TextDel(pBText, pBStartOffset, pBEndOffset));
  }

  @Override
  public void onSimilExtraNode(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pSimilResult) {
    append(new ExtraNodeSimil(pCNode, pSimilResult));
    // The nested result's scores are passed to addScores, so the match quality of the extra node
    // counts toward this result.
    addScores(pSimilResult);
  }

  @Override
  public void onAddCExtraNode(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext, IDiffBNode pBInsertAnchor, int pBInsertOffset) {
    append(new ExtraNodeAdd(pCNode, pBInsertAnchor, pBInsertOffset));
    // An added node adds its total score to fAdds; removal below adds to fRemoves in the same way.
    this.fAdds += pCNode.getTotalScore(pContext);
  }

  @Override
  public void onRemoveBExtraNode(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext) {
    append(new ExtraNodeRemove(pBNode));
    this.fRemoves += pBNode.getTotalScore(pContext);
  }

  @Override
  public void onStartSimilInlineElt(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pSimilResult) {
    append(new InlineEltSimil(pBNode, pCNode, pSimilResult));
    addScores(pSimilResult);
  }

  @Override
  public void onStartAddCInlineElt(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext, IDiffBNode pBInsertAnchor, int pBInsertOffset) {
    append(new InlineEltAdd(pCNode, pBInsertAnchor, pBInsertOffset));
    this.fAdds += pCNode.getTotalScore(pContext);
  }

  @Override
  public void onStartRemoveBInlineElt(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext) {
    append(new InlineEltRemove(pBNode));
    this.fRemoves += pBNode.getTotalScore(pContext);
  }

  @Override
  public void onEndBInlineElt(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext) {
    // Looks for the start entry that holds this B node at the top level, and inside inline
    // elements through lookForStartBNode.
    IStartBInlineElt vStartBInlineElt = null;
    for (DiffAbstract vDiff = this.fFirstDiff; vDiff != null; vDiff = vDiff.fNext) {
      if (vDiff instanceof IStartBInlineElt && ((IStartBInlineElt) vDiff).getBNode() == pBNode) {
        vStartBInlineElt = (IStartBInlineElt) vDiff;
        break;
      } else if (vDiff instanceof InlineElt) {
        vStartBInlineElt = ((InlineElt) vDiff).lookForStartBNode(pBNode);
        if (vStartBInlineElt != null) {
          break;
        }
      }
    }
    EndBInlineElt vEndDiff = new EndBInlineElt(pBNode, vStartBInlineElt);
    append(vEndDiff);
    // A matched start records its end so that evalMoveBEnd can compare where the two ends fall; an
    // InlineEltRemove start makes the end removed.
    if (vStartBInlineElt.getClass() == InlineEltSimil.class) {
      ((InlineEltSimil) vStartBInlineElt).fEndBElt = vEndDiff;
      evalMoveBEnd((InlineEltSimil) vStartBInlineElt, pContext);
    } else {
      vEndDiff.fStatus = EEndBInlineEltStatus.removed;
    }
  }

  @Override
  public void onEndCInlineElt(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext) {
    InlineElt vStartElt;
    // Walks down the chain of open inline elements from the top-level tail until it reaches the
    // one for this C node; the casts assume each step on the way is an InlineElt.
    for (vStartElt = (InlineElt) this.fLastDiff; vStartElt.fCNode != pCNode; vStartElt = (InlineElt) vStartElt.fLastChildDiff) {
    }
    append(new EndCInlineElt(pCNode, vStartElt));
    // An added element has no B end, so only a matched element needs the move check.
    if (vStartElt.getClass() == InlineEltSimil.class) {
      evalMoveBEnd((InlineEltSimil) vStartElt, pContext);
    }
  }

  @Override
  public IDiffCNode getBindingInlineCNode(IDiffBNode pBNode) {
    // Only currently open inline elements are checked: the walk follows each last child and stops
    // at the first entry that is not an InlineElt, so the cast in the step runs only after that
    // check.
    for (DiffAbstract vDiff = this.fLastDiff; vDiff != null; vDiff = ((InlineElt) vDiff).fLastChildDiff) {
      if (vDiff.getClass() == InlineEltSimil.class && ((InlineEltSimil) vDiff).fBNode == pBNode) {
        return ((InlineEltSimil) vDiff).fCNode;
      } else if (!(vDiff instanceof InlineElt)) {
        break;
      }
    }
    return null;
  }

  protected void evalMoveBEnd(InlineEltSimil pStartElt, IDiffContext.IDiffContextInternal pContext) {
    // Runs on both end callbacks but acts only once both ends are present: fEndBElt set and fNext
    // holding the C end.
    if (pStartElt.fEndBElt != null && pStartElt.fNext != null) {
      boolean vIsMoved = true;
      // Starting after the C end, the B end counts as in place if only end markers separate the
      // two; for [Inline i, End C i, End B j, End B i] it is reached, while any content entry
      // between them stops the search.
      for (DiffAbstract vNext = pStartElt.fNext.fNext; vNext != null; vNext = vNext.fNext) {
        if (vNext == pStartElt.fEndBElt) {
          vIsMoved = false;
          break;
        } else if (!isEnd(vNext)) {
          break;
        }
      }
      // The B end can also sit just before the C end, at the tail of this element's content.
      if (vIsMoved) {
        vIsMoved = !pStartElt.isEndBInThisEndC(pStartElt.fEndBElt);
      }
      if (vIsMoved) {
        // A moved end costs the analyzer's malus twice over: it is taken from fEquivalences and
        // added to fChanges.
        pStartElt.fEndBElt.fStatus = EEndBInlineEltStatus.moved;
        MixCtInlineEltAnalyzer vMixCtInlineEltAnalyzer = (MixCtInlineEltAnalyzer) pStartElt.getBNode().getAnalyzer(pContext);
        this.fEquivalences -= vMixCtInlineEltAnalyzer.getMoveEndMalus();
        this.fChanges += vMixCtInlineEltAnalyzer.getMoveEndMalus();
      } else {
        pStartElt.fEndBElt.fStatus = EEndBInlineEltStatus.unchanged;
      }
    }
  }

  /**
   * An empty chain takes the entry as both head and tail; otherwise the tail's appendDiff decides
   * whether it nests or links.
   */
  protected void append(DiffAbstract pDiff) {
    if (this.fFirstDiff == null) {
      this.fLastDiff = pDiff;
      this.fFirstDiff = pDiff;
    } else {
      this.fLastDiff = this.fLastDiff.appendDiff(pDiff);
    }
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder();
    vSb.append("MixCt: ");
    DiffUtils.appendHRXP(vSb, this.fBNode);
    vSb.append(" : ");
    DiffAbstract vDiff;
    // First pass writes the inline text of each top-level entry, with inline elements printing
    // their children; the second pass adds their other differences, each on a new line.
    for (vDiff = this.fFirstDiff; vDiff != null; vDiff = vDiff.fNext) {
      vDiff.toHR(vSb);
    }
    for (vDiff = this.fFirstDiff; vDiff != null; vDiff = vDiff.fNext) {
      vDiff.toHROtherDiffs(vSb);
    }
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object... pOptions) throws Exception {
    pBufferAtts.reset();
    // The outer element holds this result's B node path, and every entry's output goes inside it
    // in chain order.
    pBufferAtts.add("nodeXp",
        PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), this.fBNode, pXpMode)));
    pWriter.startElement(NS, LNAME_MIXCT, QNAME_MIXCT, pBufferAtts);
    for (DiffAbstract vDiff = this.fFirstDiff; vDiff != null; vDiff = vDiff.fNext) {
      vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
    }
    pWriter.endElement(NS, LNAME_MIXCT, QNAME_MIXCT);
  }

  @Override
  public IDiffBNode getBElt() {
    return this.fBNode;
  }
}

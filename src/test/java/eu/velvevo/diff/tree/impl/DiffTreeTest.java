/*
 * Tests building a diff tree from parsed XML, then walking it with and without a node filter and
 * scanning it through a filtered mixed-content viewer. Each test rebuilds the same sample document
 * with doc() and prints nodes with name(), so the expected strings can be read in document order.
 */
package eu.velvevo.diff.tree.impl;

import static org.junit.Assert.*;

import eu.velvevo.diff.bcd.DiffRun;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffNodeFilter.EFilterResult;
import eu.velvevo.diff.tree.api.IDiffNodeTreeWalker;
import eu.velvevo.diff.tree.api.IDiffScanner;
import eu.velvevo.diff.tree.api.IDiffScanner.MarkType;

import org.junit.Test;

public class DiffTreeTest {

  /**
   * Text (type 3) is accepted. Elements other than note are skipped, so they are not returned but
   * their children are still visited. The note element, comments and processing instructions are
   * rejected, which prunes their whole subtree.
   */
  static final IDiffNodeFilter FILTER = pNode -> pNode.getType() == 3 ? EFilterResult.accept
      : pNode.getType() == 1 && pNode.getLName() != "note" ? EFilterResult.skip : EFilterResult.reject;

  static DiffNode doc() throws Exception {
    return DiffNode.build(DiffRun.parse("<!DOCTYPE p><p xmlns='urn:a' xmlns:q='urn:q' q:k='v'>a<![CDATA[b]]><i>c<b>d</b><br/></i><!--x--><note>zz</note><?t u?>e</p><!--z-->"));
  }

  static String name(IDiffNode pNode) {
    // Text prints its value and an element its qname; any other node prints as "#" plus its type,
    // so a comment is #8 and a processing instruction is #7.
    return pNode == null ? "null" : pNode.getType() == 3 ? pNode.getValue() : pNode.getType() == 1 ? pNode.getQName() : "#" + pNode.getType();
  }

  static String scan(IDiffNode pRoot, boolean pJumpElts) {
    StringBuilder vBuf = new StringBuilder();
    IDiffScanner<IDiffNode> vScanner = new DiffMixCtViewer<>(pRoot, FILTER).createScanner();
    while (vScanner.nextMark() != MarkType.root) {
      // After goToEndNode the current mark is the element's end, so "si0" is recorded as "ei0" and
      // the element's inner marks are never recorded.
      if (pJumpElts && vScanner.getCurrentMark() == MarkType.startNode && vScanner.getCurrentMarkNode().getType() == 1)
        vScanner.goToEndNode();
      MarkType vMark = vScanner.getCurrentMark();
      // Each mark is written as its first letter, then the character or node name, then the
      // offset: text ab gives "sab0 ca0 cb1 eab2".
      vBuf.append(vMark.name().charAt(0)).append(vMark == MarkType.character ? "" + vScanner.getCurrentMarkChar() : name(vScanner.getCurrentMarkNode()))
          .append(vScanner.getCurrentMarkCharOffset()).append(' ');
    }
    // A further nextMark after root still answers root, at node p with offset 0.
    return vBuf.append(vScanner.nextMark()).append(' ').append(name(vScanner.getCurrentMarkNode())).append(vScanner.getCurrentMarkCharOffset()).toString();
  }

  /** Build: doctype skipped, xmlns not attributes, text and CDATA merged; toXml/toString. */
  @Test
  public void buildAndXml() throws Exception {
    DiffNode vDoc = doc();
    assertEquals("<p xmlns=\"urn:a\" xmlns:q=\"urn:q\" q:k=\"v\">ab<i>c<b>d</b><br></br></i><!--x--><note>zz</note><?t u?>e</p><!--z-->", vDoc.toString());
    assertEquals(2, vDoc.getChildren().length);
    IDiffNode vP = vDoc.getChildren()[0];
    assertEquals(1, vP.getAttributes().length);
    assertEquals("q:k=\"v\"", vP.getAttributes()[0].toString());
    // The children of p are ab, i, the comment, note, the processing instruction and e, so indexes
    // 2 and 4 are the comment and the processing instruction.
    assertEquals("<!--x-->|<?t u?>", vP.getChildren()[2] + "|" + vP.getChildren()[4]);
  }

  /** Walker: descendants only, order with filter answers, accept/skip/reject, nextSiblingOrUncle. */
  @Test
  public void walker() throws Exception {
    IDiffNode vP = doc().getChildren()[0];
    StringBuilder vBuf = new StringBuilder();
    IDiffNodeTreeWalker vWalker = new DiffNodeTreeWalker(vP, null);
    for (IDiffNode vNode; (vNode = vWalker.nextNode()) != null;)
      vBuf.append(name(vNode)).append(':').append(FILTER.acceptNode(vNode)).append(' ');
    assertEquals("ab:accept i:skip c:accept b:skip d:accept br:skip #8:reject note:reject zz:accept #7:reject e:accept ", vBuf.toString());
    vWalker = new DiffNodeTreeWalker(vP, null);
    // nextSiblingOrUncle leaves i's subtree, so the next node is the comment after i rather than
    // c.
    assertEquals("ab i #8 note zz #7 e null null", name(vWalker.nextNode()) + " " + name(vWalker.nextNode()) + " " + name(vWalker.nextSiblingOrUncle()) + " "
        + name(vWalker.nextNode()) + " " + name(vWalker.nextNode()) + " " + name(vWalker.nextSiblingOrUncle()) + " " + name(vWalker.nextNode()) + " "
        + name(vWalker.nextSiblingOrUncle()) + " " + name(vWalker.nextNode()));
    vWalker = new DiffNodeTreeWalker(vP, FILTER);
    // From c, the sibling b is skipped, so the walk goes down to d; the rejected comment, note and
    // processing instruction are passed over, which yields e.
    assertEquals("ab c d e null", name(vWalker.nextNode()) + " " + name(vWalker.nextNode()) + " " + name(vWalker.nextSiblingOrUncle()) + " "
        + name(vWalker.nextSiblingOrUncle()) + " " + name(vWalker.nextNode()));
  }

  /** Viewer: string view; scanner marks and offsets, goToEndNode, final root. */
  @Test
  public void viewerAndScanner() throws Exception {
    IDiffNode vP = doc().getChildren()[0];
    // zz is missing because it sits under the rejected note.
    assertEquals("abcde", new DiffMixCtViewer<>(vP, FILTER).getStringView());
    assertEquals("sab0 ca0 cb1 eab2 si0 sc0 cc0 ec1 sb0 sd0 cd0 ed1 eb0 sbr0 ebr0 ei0 s#80 e#80 snote0 enote0 s#70 e#70 se0 ce0 ee1 root p0", scan(vP, false));
    assertEquals("sab0 ca0 cb1 eab2 ei0 s#80 e#80 enote0 s#70 e#70 se0 ce0 ee1 root p0", scan(vP, true));
    // An element with no content yields root as its first mark.
    assertEquals("root p0", scan(DiffNode.build(DiffRun.parse("<p/>").getDocumentElement()), false));
  }
}

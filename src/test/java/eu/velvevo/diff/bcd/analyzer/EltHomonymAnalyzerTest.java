/*
 * Checks the differences found by the engine, using the empty configuration or small
 * configurations built by config and list. Most cases go through check, which runs DiffRun.compare
 * and asserts both the readable lines and the prefix-mode XML without its sd:diff wrapper. The
 * cases cover added, removed and changed nodes, attributes, comments and PIs, bag, seq and alt
 * containers, the XPath modes, relative XPaths in mixed content, difference order and pairing
 * rules.
 */
package eu.velvevo.diff.bcd.analyzer;

import static org.junit.Assert.assertEquals;

import eu.velvevo.diff.bcd.DiffRun;
import eu.velvevo.diff.bcd.api.IDifference.EXpMode;

import java.util.Arrays;

import org.junit.Test;

public class EltHomonymAnalyzerTest {

  /**
   * An empty configuration with no context analyzers.
   */
  private static final String DEF = "<diffConfig/>";

  /**
   * The opening wrapper tag of the full xml(mode) output, needed only where the mode is passed
   * explicitly.
   */
  private static final String SD = "<sd:diff xmlns:sd=\"velvevo.eu:diff:1.0\">";

  private static String config(String pElts) {
    return "<diffConfig><contextAnalyzers>" + pElts + "</contextAnalyzers></diffConfig>";
  }

  /**
   * A rule for "list" elements whose children sit in a container; list("bag", "<eltChild
   * name=\"item\"/>") puts <elt name="list"><bag><eltChild name="item"/></bag></elt> inside
   * contextAnalyzers.
   */
  private static String list(String pContainer, String pChildren) {
    return config("<elt name=\"list\"><" + pContainer + ">" + pChildren + "</" + pContainer + "></elt>");
  }

  /**
   * No pLines means no difference is expected; the lines are checked before the XML.
   */
  private static void check(String pConfig, String pBase, String pCandidate, String pXml, String... pLines) throws Exception {
    DiffRun vRun = DiffRun.compare(pConfig, pBase, pCandidate);
    assertEquals(Arrays.asList(pLines), vRun.lines());
    assertEquals(pXml, vRun.xml());
  }

  /** Added element: AddNode on the B parent with the count of B children before it. */
  @Test
  public void addedElement() throws Exception {
    // The offset counts the B children before the insertion point: c follows b, giving 1, while b
    // comes before c, giving 0. Empty elements are written as <b></b>.
    check(DEF, "<a><b/><d/></a>", "<a><b/><c>t</c><d/></a>", "<sd:add nodeXp=\"/a[1]\" offset=\"1\"><c>t</c></sd:add>", "Add: /a[1] @1 : <c>t</c>");
    check(DEF, "<a><c/></a>", "<a><b/><c/></a>", "<sd:add nodeXp=\"/a[1]\" offset=\"0\"><b></b></sd:add>", "Add: /a[1] @0 : <b></b>");
  }

  /** Removed element. */
  @Test
  public void removedElement() throws Exception {
    // The removed b is the second b among its same-name siblings, hence b[2].
    check(DEF, "<a><b/><c/><b>t</b></a>", "<a><b/><c/></a>", "<sd:rem nodeXp=\"/a[1]/b[2]\"></sd:rem>", "Rem: /a[1]/b[2]");
  }

  /** Changed text: UpdateValue on the text node. */
  @Test
  public void changedText() throws Exception {
    // The b element splits the text into two nodes, and y is the second, hence text()[2].
    check(DEF, "<a>x<b/>y</a>", "<a>x<b/>z</a>", "<sd:val nodeXp=\"/a[1]/text()[2]\">z</sd:val>", "Val: /a[1]/text()[2] : 'y' -> 'z'");
  }

  /** Attributes paired by name: removed, changed, added (C-only ones last). */
  @Test
  public void attributes() throws Exception {
    check(DEF, "<a x=\"1\" y=\"2\"/>", "<a y=\"3\" z=\"4\"/>",
        "<sd:attr nodeXp=\"/a[1]\" name=\"x\"></sd:attr><sd:val nodeXp=\"/a[1]/@y\">3</sd:val><sd:attr nodeXp=\"/a[1]\" name=\"z\" value=\"4\"></sd:attr>",
        "Attr: /a[1]/@x : '1' -> ''", "Val: /a[1]/@y : '2' -> '3'", "Attr: /a[1]/@z : '' -> '4'");
    // p:x and q:x have different namespace URIs, so they are removed and added rather than
    // compared.
    check(DEF, "<a xmlns:p=\"urn:p\" p:x=\"1\"/>", "<a xmlns:q=\"urn:q\" q:x=\"1\"/>",
        "<sd:attr nodeXp=\"/a[1]\" name=\"p:x\"></sd:attr><sd:attr nodeXp=\"/a[1]\" name=\"q:x\" value=\"1\"></sd:attr>",
        "Attr: /a[1]/@p:x : '1' -> ''", "Attr: /a[1]/@q:x : '' -> '1'");
  }

  /** Changed comment and PI (also at document level); a PI of another target is removed and added. */
  @Test
  public void commentAndPI() throws Exception {
    check(DEF, "<!--x--><a><?p x?></a>", "<!--y--><a><?p y?></a>",
        "<sd:val nodeXp=\"/comment()[1]\">y</sd:val><sd:val nodeXp=\"/a[1]/processing-instruction()[1]\">y</sd:val>",
        "Val: /comment()[1] : 'x' -> 'y'", "Val: /a[1]/processing-instruction()[1] : 'x' -> 'y'");
    // Different PI targets do not pair; here the add is listed before the remove.
    check(DEF, "<a><?p x?></a>", "<a><?q x?></a>", "<sd:add nodeXp=\"/a[1]\" offset=\"0\"><?q x?></sd:add><sd:rem nodeXp=\"/a[1]/processing-instruction()[1]\"></sd:rem>",
        "Add: /a[1] @0 : <?q x?>", "Rem: /a[1]/processing-instruction()[1]");
  }

  /** Identical documents, and names that differ by prefix only, give no difference. */
  @Test
  public void identical() throws Exception {
    check(DEF, "<?p d?><a x=\"1\"><!--c--><b>t</b></a>", "<?p d?><a x=\"1\"><!--c--><b>t</b></a>", "");
    // Names compare by namespace and local name, so prefixes p and q bound to the same URI give no
    // difference.
    check(DEF, "<p:a xmlns:p=\"urn:u\" p:x=\"1\"/>", "<q:a xmlns:q=\"urn:u\" q:x=\"1\"/>", "");
  }

  /** Bag: reordering gives no difference; seq: the same reordering is a remove and an add. */
  @Test
  public void bagAndSeq() throws Exception {
    String vBase = "<list><item><a/></item><item>t</item></list>";
    String vCand = "<list><item>t</item><item><a/></item></list>";
    check(list("bag", "<eltChild name=\"item\"/>"), vBase, vCand, "");
    // In seq the first B item is removed and re-added at offset 2, after both B items.
    check(list("seq", "<eltChild name=\"item\"/>"), vBase, vCand, "<sd:rem nodeXp=\"/list[1]/item[1]\"></sd:rem><sd:add nodeXp=\"/list[1]\" offset=\"2\"><item><a></a></item></sd:add>",
        "Rem: /list[1]/item[1]", "Add: /list[1] @2 : <item><a></a></item>");
  }

  /** Bag: each B child takes its best still-free C child; differences in B order across groups; an added child's offset. */
  @Test
  public void bagBestCandidate() throws Exception {
    String vBag = list("bag", "<eltChild name=\"item\"/>");
    // The first B item takes the second C item, whose text "1" matches exactly; the second B item
    // gets the first C item, giving '1' -> '2' on item[2].
    check(vBag, "<list><item>1</item><item>1</item></list>", "<list><item>2</item><item>1</item></list>",
        "<sd:val nodeXp=\"/list[1]/item[2]/text()[1]\">2</sd:val>", "Val: /list[1]/item[2]/text()[1] : '1' -> '2'");
    // Items "1" and "2" pair exactly and h pairs with h; C's "3" is added at offset 3, after all
    // three B children, and the h change comes first in B order.
    check(vBag, "<list><item>1</item><h>x</h><item>2</item></list>", "<list><item>2</item><h>y</h><item>3</item><item>1</item></list>",
        "<sd:val nodeXp=\"/list[1]/h[1]/text()[1]\">y</sd:val><sd:add nodeXp=\"/list[1]\" offset=\"3\"><item>3</item></sd:add>",
        "Val: /list[1]/h[1]/text()[1] : 'x' -> 'y'", "Add: /list[1] @3 : <item>3</item>");
  }

  /** Alt: a removed and an added child at the same place are one replace, pairwise. */
  @Test
  public void altReplace() throws Exception {
    String vAlt = list("alt", "<eltChild name=\"a\"/><eltChild name=\"b\"/>");
    check(vAlt, "<list><a/></list>", "<list><b>x</b></list>", "<sd:replace nodeXp=\"/list[1]/a[1]\"><b>x</b></sd:replace>", "Replace: /list[1]/a[1] : <b>x</b>");
    // a[1] pairs with a, a[2] and b form the replace, and the third a is left as a remove.
    check(vAlt, "<list><a/><a/><a/></list>", "<list><a/><b/></list>", "<sd:replace nodeXp=\"/list[1]/a[2]\"><b></b></sd:replace><sd:rem nodeXp=\"/list[1]/a[3]\"></sd:rem>",
        "Replace: /list[1]/a[2] : <b></b>", "Rem: /list[1]/a[3]");
  }

  /** XPaths in the four modes: names, ranks among same-name siblings, attributes. */
  @Test
  public void xpathModes() throws Exception {
    // p:x[2] is ranked among siblings with the same namespace and name, so the unprefixed x is not
    // counted.
    DiffRun vRun = DiffRun.compare(DEF, "<r xmlns:p=\"urn:u\"><x/><p:x/><p:x p:y=\"1\">a</p:x></r>", "<r xmlns:p=\"urn:u\"><x/><p:x/><p:x p:y=\"2\">b</p:x></r>");
    assertEquals(Arrays.asList("Val: /r[1]/p:x[2]/@p:y : '1' -> '2'", "Val: /r[1]/p:x[2]/text()[1] : 'a' -> 'b'"), vRun.lines());
    assertEquals(SD + "<sd:val nodeXp=\"/r[1]/p:x[2]/@p:y\">2</sd:val><sd:val nodeXp=\"/r[1]/p:x[2]/text()[1]\">b</sd:val></sd:diff>", vRun.xml(EXpMode.prefix));
    assertEquals(SD + "<sd:val nodeXp=\"/r[1]/Q{urn:u}x[2]/@Q{urn:u}y\">2</sd:val><sd:val nodeXp=\"/r[1]/Q{urn:u}x[2]/text()[1]\">b</sd:val></sd:diff>", vRun.xml(EXpMode.namespace));
    // The localName mode keeps the namespace-aware rank, so x[2] here denotes the third element
    // named x.
    assertEquals(SD + "<sd:val nodeXp=\"/r[1]/x[2]/@y\">2</sd:val><sd:val nodeXp=\"/r[1]/x[2]/text()[1]\">b</sd:val></sd:diff>", vRun.xml(EXpMode.localName));
    // The wildcard mode counts every element sibling, so the same node is *[3].
    assertEquals(SD + "<sd:val nodeXp=\"/*[1]/*[3]/@y\">2</sd:val><sd:val nodeXp=\"/*[1]/*[3]/text()[1]\">b</sd:val></sd:diff>", vRun.xml(EXpMode.wildcard));
  }

  /** Relative XPaths of mixed-content differences: steps below the paragraph, "." for itself. */
  @Test
  public void relativeXPath() throws Exception {
    String vMix = config("<elt name=\"p\" analyzer=\"eu.velvevo.diff.bcd.analyzer.mixct.MixCtAnalyzer\"><inlineElt name=\"em\"/></elt>");
    // A difference on the paragraph itself has the relative path "."; inserting into the empty p
    // is at offset 0.
    check(vMix, "<d><p></p></d>", "<d><p>z</p></d>", "<sd:mixCt nodeXp=\"/d[1]/p[1]\"><sd:mcIns nodeXp=\".\" offset=\"0\">z</sd:mcIns></sd:mixCt>", "MixCt: /d[1]/p[1] : [+[z]+]");
    // Inside nested inline elements the path continues below p: c is deleted over [0, 1) and d is
    // inserted at offset 1 of the same text.
    check(vMix, "<d><p>x<em>b<em>c</em></em></p></d>", "<d><p>x<em>b<em>d</em></em></p></d>",
        "<sd:mixCt nodeXp=\"/d[1]/p[1]\">x<em>b<em><sd:mcDel nodeXp=\"em[1]/em[1]/text()[1]\" start=\"0\" end=\"1\"></sd:mcDel><sd:mcIns nodeXp=\"em[1]/em[1]/text()[1]\" offset=\"1\">d</sd:mcIns></em></em></sd:mixCt>",
        "MixCt: /d[1]/p[1] : x<em>b<em>[-[c]-][+[d]+]</em></em>");
  }

  /** Differences come attributes first, then children in B order. */
  @Test
  public void differenceOrder() throws Exception {
    // The removed attribute comes first, then b's removal, then d added at offset 2, after both B
    // children.
    check(DEF, "<a x=\"1\"><b/><c/></a>", "<a><c/><d/></a>", "<sd:attr nodeXp=\"/a[1]\" name=\"x\"></sd:attr><sd:rem nodeXp=\"/a[1]/b[1]\"></sd:rem><sd:add nodeXp=\"/a[1]\" offset=\"2\"><d></d></sd:add>",
        "Attr: /a[1]/@x : '1' -> ''", "Rem: /a[1]/b[1]", "Add: /a[1] @2 : <d></d>");
  }

  /** Sequence: elements pair only with the same namespace and name; a tie keeps the pairs; nodeWeight (initFromXml) weighs the node. */
  @Test
  public void sequenceRules() throws Exception {
    // The same prefix bound to different URIs gives different names, so the elements are not
    // paired.
    check(DEF, "<r xmlns:p=\"urn:p\"><p:x/></r>", "<r xmlns:p=\"urn:q\"><p:x/></r>", "<sd:add nodeXp=\"/r[1]\" offset=\"0\"><p:x xmlns:p=\"urn:q\"></p:x></sd:add><sd:rem nodeXp=\"/r[1]/p:x[1]\"></sd:rem>",
        "Add: /r[1] @0 : <p:x xmlns:p=\"urn:q\"></p:x>", "Rem: /r[1]/p:x[1]");
    // The i elements keep their pairing in order, so the swapped contents are reported as adds and
    // removes inside each i.
    check(DEF, "<a><i><b/></i><i><c/></i></a>", "<a><i><c/></i><i><b/></i></a>",
        "<sd:add nodeXp=\"/a[1]/i[1]\" offset=\"0\"><c></c></sd:add><sd:rem nodeXp=\"/a[1]/i[1]/b[1]\"></sd:rem><sd:add nodeXp=\"/a[1]/i[2]\" offset=\"0\"><b></b></sd:add><sd:rem nodeXp=\"/a[1]/i[2]/c[1]\"></sd:rem>",
        "Add: /a[1]/i[1] @0 : <c></c>", "Rem: /a[1]/i[1]/b[1]", "Add: /a[1]/i[2] @0 : <b></b>", "Rem: /a[1]/i[2]/c[1]");
    // With nodeWeight 4096 on item, the items stay paired in order and the differences are
    // reported inside them.
    check(config("<elt name=\"item\"><analyzer nodeWeight=\"4096\"/></elt>"), "<list><item><a/></item><item>t</item></list>", "<list><item>t</item><item><a/></item></list>",
        "<sd:add nodeXp=\"/list[1]/item[1]\" offset=\"0\">t</sd:add><sd:rem nodeXp=\"/list[1]/item[1]/a[1]\"></sd:rem><sd:add nodeXp=\"/list[1]/item[2]\" offset=\"0\"><a></a></sd:add><sd:rem nodeXp=\"/list[1]/item[2]/text()[1]\"></sd:rem>",
        "Add: /list[1]/item[1] @0 : t", "Rem: /list[1]/item[1]/a[1]", "Add: /list[1]/item[2] @0 : <a></a>", "Rem: /list[1]/item[2]/text()[1]");
  }
}

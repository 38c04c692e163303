/*
 * Builds diffConfig texts around a TextAnalyzer entry with useDiffDelta and checks which nodes it
 * reaches: a node matched by the entry gives a Delta line, and any other node gets a default Val
 * line. Most tests compare a document with a copy in which "x y" becomes "x z", through run and
 * yz, and build the expected lines in document order with d, v and e. Other tests cover refId
 * links, analyzer settings, containers, defaults, a missing analyzer class logged to System.err,
 * and a missing matcher class that makes the load throw ScException.
 */
package eu.velvevo.diff.bcd.config;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.diff.bcd.DiffRun;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;

/** Loads diffConfig texts through a SAX reader and shows their effect on comparisons. */
public class DiffConfigTest {

  /**
   * Package prefix for analyzer class names.
   */
  static final String A = "eu.velvevo.diff.bcd.analyzer.";
  /**
   * Text entry whose effect shows as a Delta line rather than a Val line.
   */
  static final String T = "<text analyzer=\"" + A + "TextAnalyzer\" useDiffDelta=\"true\"/>";
  /**
   * Prefixes n and k both bind urn:n and m binds urn:m, so n:a and k:b share a namespace, and a,
   * n:a and m:a share a local name.
   */
  static final String DOC = "<r xmlns:n=\"urn:n\" xmlns:k=\"urn:n\" xmlns:m=\"urn:m\"><a>x y</a><n:a>x y</n:a><k:b>x y</k:b><m:a>x y</m:a></r>";
  /**
   * Paths of the four elements of DOC, in order, indexed by e.
   */
  static final String[] XP = {"/r[1]/a[1]", "/r[1]/n:a[1]", "/r[1]/k:b[1]", "/r[1]/m:a[1]"};

  /**
   * Matcher whose among attribute lists the accepted local names as one string; a node matches
   * when its local name occurs anywhere in that string, so "bc" accepts b and c.
   */
  public static class Among implements IDiffCustomAnalyzerMatcher {
    String fAmong;

    public boolean isMatch(IDiffNode pNode) {
      return fAmong.contains(pNode.getLName());
    }

    public void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) {
      fAmong = pAtts.getValue("among");
    }
  }

  /**
   * Wraps the context entries in a config that declares prefix n as urn:n, which prefixed matcher
   * names resolve against.
   */
  static DiffRun run(String pContext, String pBase, String pCandidate) throws Exception {
    return DiffRun.compare("<diffConfig xmlns:n=\"urn:n\"><contextAnalyzers>" + pContext + "</contextAnalyzers></diffConfig>", pBase, pCandidate);
  }

  /**
   * The candidate is the base with every "x y" replaced by "x z".
   */
  static List<String> yz(String pContext, String pBase) throws Exception {
    return run(pContext, pBase, pBase.replace("x y", "x z")).lines();
  }

  static String d(String pXp) {
    return "Delta: " + pXp + "/text()[1] : x [-[y]-][+[z]+]";
  }

  static String v(String pXp) {
    return "Val: " + pXp + "/text()[1] : 'x y' -> 'x z'";
  }

  /**
   * One letter of pKinds per XP entry: 'D' expects a Delta line and any other letter a Val line;
   * pKinds needs at least four characters.
   */
  static List<String> e(String pKinds) {
    List<String> vLines = new ArrayList<>();
    for (int i = 0; i < XP.length; i++)
      vLines.add(pKinds.charAt(i) == 'D' ? d(XP[i]) : v(XP[i]));
    return vLines;
  }

  /**
   * Puts T inside an elt carrying the given matcher attributes and compares DOC.
   */
  static List<String> elt(String pMatcher) throws Exception {
    return yz("<elt " + pMatcher + ">" + T + "</elt>", DOC);
  }

  /** Matchers name, lname+ns, ns, qname pick their elements only. */
  @Test
  public void nameMatchers() throws Exception {
    // name="a" matches the local name in any namespace, while "n:a" resolves n through the config
    // and picks only n:a.
    assertEquals(e("DDVD"), elt("name=\"a\""));
    assertEquals(e("VDVV"), elt("name=\"n:a\""));
    // With xmlns on the elt, the unprefixed name a is read in urn:m.
    assertEquals(e("VVVD"), elt("xmlns=\"urn:m\" name=\"a\""));
    assertEquals(e("VDVV"), elt("lname=\"a\" ns=\"urn:n\""));
    // ns alone picks both urn:n elements, n:a and k:b.
    assertEquals(e("VDDV"), elt("ns=\"urn:n\""));
    assertEquals(e("VVDV"), elt("qname=\"k:b\""));
  }

  /** Matcher names: prefixes, {ns}, *:x, p:*, * and unprefixed names. */
  @Test
  public void namesMatcher() throws Exception {
    // "n:b" resolves to k:b and "{urn:m}:a" to m:a, with '|' separating the alternatives.
    assertEquals(e("VVDD"), elt("names=\"n:b|{urn:m}:a\""));
    assertEquals(e("DDVD"), elt("names=\"*:a\""));
    assertEquals(e("VDDV"), elt("names=\"n:*\""));
    assertEquals(e("DDDD"), elt("names=\"*\""));
    // "q" matches nothing, and the unprefixed "b" matches k:b.
    assertEquals(e("VVDV"), elt("names=\"q|b\""));
  }

  /** restrictAttr (with and without a name) and a caller's customMatcher class decide; a missing class fails the load. */
  @Test
  public void restrictAttrAndCustomMatcher() throws Exception {
    String vDoc = "<r><a t=\"1\">x y</a><a t=\"2\">x y</a><b t=\"1\">x y</b><c>x y</c></r>";
    List<String> vD = asList(d("/r[1]/a[1]"), d("/r[1]/a[2]"), d("/r[1]/b[1]"), d("/r[1]/c[1]"));
    List<String> vV = asList(v("/r[1]/a[1]"), v("/r[1]/a[2]"), v("/r[1]/b[1]"), v("/r[1]/c[1]"));
    // restrictAttr t=1 with name a picks a[1] only; without a name it also picks b[1], which has
    // t=1.
    assertEquals(asList(vD.get(0), vV.get(1), vV.get(2), vV.get(3)), yz("<elt restrictAttr=\"t=1\" name=\"a\">" + T + "</elt>", vDoc));
    assertEquals(asList(vD.get(0), vV.get(1), vD.get(2), vV.get(3)), yz("<elt restrictAttr=\"t=1\">" + T + "</elt>", vDoc));
    // among="bc" picks b[1] and c[1].
    assertEquals(asList(vV.get(0), vV.get(1), vD.get(2), vD.get(3)), yz("<elt customMatcher=\"" + Among.class.getName() + "\" among=\"bc\">" + T + "</elt>", vDoc));
    try {
      // A class that cannot be found makes the load throw ScException with this message.
      elt("customMatcher=\"no.Such\"");
      fail();
    } catch (ScException e) {
      assertEquals("Instantiate custom matcher faield : no.Such", e.getMessage());
    }
  }

  /** eltChild and textChild stop at children, also in contextAnalyzers; the nearest ancestor's schema wins. */
  @Test
  public void childOnlyAndNearestSchema() throws Exception {
    String vDoc = "<r><a><b>x y</b><c><b>x y</b></c></a></r>";
    // eltChild b under a matches only the direct child b, so c's b gets the default; the elt b in
    // the next line reaches both.
    assertEquals(asList(d("/r[1]/a[1]/b[1]"), v("/r[1]/a[1]/c[1]/b[1]")), yz("<elt name=\"a\"><eltChild name=\"b\">" + T + "</eltChild></elt>", vDoc));
    assertEquals(asList(d("/r[1]/a[1]/b[1]"), d("/r[1]/a[1]/c[1]/b[1]")), yz("<elt name=\"a\"><elt name=\"b\">" + T + "</elt></elt>", vDoc));
    // At top level, eltChild b matches only the root b and textChild only its own text, leaving
    // the nested b's text to the default.
    assertEquals(asList(d("/b[1]"), v("/b[1]/b[1]")), yz("<eltChild name=\"b\">" + T.replace("<text", "<textChild") + "</eltChild>", "<b>x y<b>x y</b></b>"));
    // The nested c entry with a plain TextAnalyzer overrides a's delta entry for c's text.
    assertEquals(asList(d("/a[1]"), v("/a[1]/c[1]")), yz("<elt name=\"a\">" + T + "<elt name=\"c\"><text analyzer=\"" + A + "TextAnalyzer\"/></elt></elt>", "<a>x y<c>x y</c></a>"));
  }

  /** refId before and after its id, in a schema, in contextAnalyzers and in a bag. */
  @Test
  public void refIds() throws Exception {
    // refId q appears before id q, y refers to p before x defines it, and w refers to p after.
    String vConfig = "<elt refId=\"q\"/><elt name=\"y\"><eltChild refId=\"p\"/></elt><elt name=\"x\"><eltChild id=\"p\" name=\"p\">" + T
        + "</eltChild></elt><elt name=\"w\"><eltChild refId=\"p\"/></elt><elt name=\"z\"><elt id=\"q\" name=\"q\">" + T + "</elt></elt>";
    // v has no entry, so its p gets a Val; the q under r is reached through the top-level refId
    // even though id q sits inside z.
    assertEquals(asList(d("/r[1]/y[1]/p[1]"), d("/r[1]/x[1]/p[1]"), d("/r[1]/w[1]/p[1]"), v("/r[1]/v[1]/p[1]"), d("/r[1]/q[1]")),
        yz(vConfig, "<r><y><p>x y</p></y><x><p>x y</p></x><w><p>x y</p></w><v><p>x y</p></v><q>x y</q></r>"));
    // A bag child given only by a refId still aligns swapped i children.
    vConfig = "<elt name=\"s\"><bag><eltChild refId=\"i\"/></bag></elt><elt name=\"t\"><eltChild id=\"i\" name=\"i\"/></elt>";
    // The swapped i children give no line.
    assertEquals(asList(), run(vConfig, "<s><i>1</i><i>2</i></s>", "<s><i>2</i><i>1</i></s>").lines());
  }

  /** Analyzer attribute, nested analyzer element, their initFromXml attributes and child handlers. */
  @Test
  public void analyzerSettings() throws Exception {
    // A nested analyzer element takes its own attributes, so fixWhiteSpace hides a's
    // whitespace-only change.
    assertEquals(asList("Val: /r[1]/b[1]/text()[1] : 'x y' -> 'x z'"),
        run("<text><analyzer type=\"" + A + "SimpleTextAnalyzer\" fixWhiteSpace=\"true\"/></text>", "<r><a>x  y </a><b>x y</b></r>", "<r><a> x y</a><b>x z</b></r>").lines());
    // s falls below thresholdEquiv 0.9 and is replaced whole; t has no entry and gets a Val.
    assertEquals(asList("Replace: /r[1]/s[1] : <s><a>1</a><b>3</b></s>", "Val: /r[1]/t[1]/b[1]/text()[1] : '2' -> '3'"),
        run("<elt name=\"s\" analyzer=\"" + A + "ThresholdStopAnalyzer\" thresholdEquiv=\"0.9\"><subAnalyzer type=\"" + A + "EltHomonymAnalyzer\"/></elt>",
            "<r><s><a>1</a><b>2</b></s><t><a>1</a><b>2</b></t></r>", "<r><s><a>1</a><b>3</b></s><t><a>1</a><b>3</b></t></r>").lines());
    // inlineElt binds e to urn:e, so f:em in the document is inline by namespace, while the plain
    // em is not and its change is a Val line; x is shown inline as mcDel and y comes as sd:add.
    DiffRun vRun = run("<elt name=\"p\" analyzer=\"" + A + "mixct.MixCtAnalyzer\"><inlineElt xmlns:e=\"urn:e\" name=\"e:em\"/><extraNodeShown name=\"x\"/></elt>",
        "<p xmlns:f=\"urn:e\">a <f:em>b c</f:em><em>b</em><x/></p>", "<p xmlns:f=\"urn:e\">a <f:em>b d</f:em><em>e</em><y/></p>");
    assertEquals(asList("MixCt: /p[1] : a <f:em>b [-[c]-][+[d]+]</f:em><em>e</em>[-[<x></x>]-][+[<y></y>]+]\nVal: /p[1]/em[1]/text()[1] : 'b' -> 'e'"), vRun.lines());
    assertEquals("<sd:mixCt nodeXp=\"/p[1]\">a <f:em xmlns:f=\"urn:e\">b <sd:mcDel nodeXp=\"f:em[1]/text()[1]\" start=\"2\" end=\"3\"></sd:mcDel><sd:mcIns nodeXp=\"f:em[1]/text()[1]\" offset=\"3\">d</sd:mcIns></f:em><em><sd:val nodeXp=\"/p[1]/em[1]/text()[1]\">e</sd:val>e</em><sd:mcDel nodeXp=\"x[1]\"></sd:mcDel><sd:add nodeXp=\"x[1]\" offset=\"0\"><y></y></sd:add></sd:mixCt>", vRun.xml());
  }

  /** Empty diffConfig: default analyzers per node type; a root pair that is not computable is replaced. */
  @Test
  public void defaultAnalyzers() throws Exception {
    // An empty config still compares attribute, comment, processing-instruction and text values.
    DiffRun vRun = DiffRun.compare("<diffConfig/>", "<r a=\"1\"><!--c--><?p d?>t</r>", "<r a=\"2\"><!--e--><?p f?>u</r>");
    assertEquals(asList("Val: /r[1]/@a : '1' -> '2'", "Val: /r[1]/comment()[1] : 'c' -> 'e'", "Val: /r[1]/processing-instruction()[1] : 'd' -> 'f'",
        "Val: /r[1]/text()[1] : 't' -> 'u'"), vRun.lines());
    assertEquals("<sd:val nodeXp=\"/r[1]/@a\">2</sd:val><sd:val nodeXp=\"/r[1]/comment()[1]\">e</sd:val><sd:val nodeXp=\"/r[1]/processing-instruction()[1]\">f</sd:val>"
        + "<sd:val nodeXp=\"/r[1]/text()[1]\">u</sd:val>", vRun.xml());
    // EltHomonymAnalyzer on the document node cannot compute the root pair, so identical documents
    // still give a Replace of "/".
    assertEquals(asList("Replace: / : <r></r>"), run("<document analyzer=\"" + A + "EltHomonymAnalyzer\"/>", "<r/>", "<r/>").lines());
  }

  /** An unknown analyzer class is logged and the matcher gets the default analyzer. */
  @Test
  public void unknownAnalyzer() throws Exception {
    // System.err is swapped for a buffer during the comparison and restored in finally, so a
    // failing comparison still restores it.
    PrintStream vErr = System.err;
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    System.setErr(new PrintStream(vOut, true));
    List<String> vLines;
    try {
      // a has its own text entry naming a missing class, so a falls back to the default, while b
      // matches the top-level T.
      vLines = yz(T + "<elt name=\"a\"><text analyzer=\"no.Such\"/></elt>", "<r><a>x y</a><b>x y</b></r>");
    } finally {
      System.setErr(vErr);
    }
    assertEquals(asList(v("/r[1]/a[1]"), d("/r[1]/b[1]")), vLines);
    // Only the first two logged lines are checked, and \R splits on any line break.
    assertEquals(asList("DiffConfig : analyzer not found : no.Such", "java.lang.ClassNotFoundException: no.Such"), asList(vOut.toString().split("\\R")).subList(0, 2));
  }

  /** A second container and a matcher element after a closed container load; the matcher takes effect. */
  @Test
  public void matcherAfterClosedContainer() throws Exception {
    // After a bag and a seq are closed, a later eltChild for b still applies.
    DiffRun vRun = run("<elt name=\"r\"><bag><eltChild name=\"i\"/></bag><seq><eltChild name=\"k\"/></seq><eltChild name=\"b\">" + T + "</eltChild></elt>",
        "<r><i>1</i><i>2</i><b>x y</b></r>", "<r><i>2</i><i>1</i><b>x z</b></r>");
    // The swapped i children inside the bag give no line, so only b's delta remains.
    assertEquals(asList(d("/r[1]/b[1]")), vRun.lines());
    assertEquals("<sd:delta nodeXp=\"/r[1]/b[1]/text()[1]\">x <sd:del>y</sd:del><sd:ins>z</sd:ins></sd:delta>", vRun.xml());
  }

  /** Containers bag (best free partner), alt (replace) and seq (own group) align their children. */
  @Test
  public void containers() throws Exception {
    // The bag pairs "xyw" with "xyz" as the closest free partner, leaving the two "abc" texts
    // paired with no change.
    assertEquals(asList("Val: /r[1]/i[2]/text()[1] : 'xyz' -> 'xyw'"),
        run("<elt name=\"r\"><bag><eltChild name=\"i\"/></bag></elt>", "<r><i>abc</i><i>xyz</i></r>", "<r><i>xyw</i><i>abc</i></r>").lines());
    // alt accepts i or j in one slot, and a different name there gives a Replace.
    assertEquals(asList("Replace: /r[1]/i[1] : <j>a</j>"), run("<elt name=\"r\"><alt><eltChild names=\"i|j\"/></alt></elt>", "<r><i>a</i><k/></r>", "<r><j>a</j><k/></r>").lines());
    // seq keeps i in its own group, so moving k before it gives no line.
    assertEquals(asList(), run("<elt name=\"r\"><seq><eltChild name=\"i\"/></seq></elt>", "<r><i>1</i><k/></r>", "<r><k/><i>1</i></r>").lines());
  }
}

/*
 * Drives MixCtAnalyzer end to end: each case wraps base and candidate paragraph content in <d><p>,
 * runs DiffRun with a config that makes b and i inline and shows note inline, then compares the
 * single MixCt line and the sd:mixCt XML. In the readable line, [-[ ]-] marks removed content, [+[
 * ]+] inserted content and [~[ ]~] a moved end tag. Inner nodeXp values are relative to the
 * paragraph. Changes inside kept non-inline children or attributes come as extra Val lines, joined
 * to the MixCt line by a newline.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import static org.junit.Assert.assertEquals;

import eu.velvevo.diff.bcd.DiffRun;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** MixCtAnalyzer and MixCtSimilResult through DiffEngine: readable line and XML of each sd:mixCt difference. */
public class MixCtAnalyzerTest {

  private static final String MIXCT = "eu.velvevo.diff.bcd.analyzer.mixct.MixCtAnalyzer";

  /**
   * MixCt config for p: b and i are inline, note children are shown inline when added or removed,
   * and other elements come as sd:add or sd:rem.
   */
  private static final String CFG = cfg("<elt name=\"p\" analyzer=\"" + MIXCT + "\"><inlineElt name=\"b\"/><inlineElt name=\"i\"/><extraNodeShown name=\"note\"/></elt>");

  private static final String HR = "MixCt: /d[1]/p[1] : ";

  private static final String XML = "<sd:mixCt nodeXp=\"/d[1]/p[1]\">";

  private static String cfg(String pElt) {
    return "<diffConfig><contextAnalyzers>" + pElt + "</contextAnalyzers></diffConfig>";
  }

  /**
   * Asserts exactly one difference line, then the XML wrapped in the sd:mixCt element, and returns
   * the first recorded difference so a test can read its scores.
   */
  private static IDiffSimilResult check(String pConfig, String pBase, String pCandidate, String pLine, String pXml) throws Exception {
    DiffRun vRun = DiffRun.compare(pConfig, "<d><p>" + pBase + "</p></d>", "<d><p>" + pCandidate + "</p></d>");
    assertEquals(Arrays.asList(HR + pLine), vRun.lines());
    assertEquals(XML + pXml + "</sd:mixCt>", vRun.xml());
    return (IDiffSimilResult) vRun.fContext.getDifferences().get(0);
  }

  /** Text inserted and deleted, runs split at node bounds, XPaths relative to the paragraph. */
  @Test
  public void textInsertedAndDeleted() throws Exception {
    // "bog" drops the 'i' at 1..2 and inserts 'o' at offset 2 of the b text; "!" is inserted at
    // offset 6, the end of the six-character " world" text.
    check(CFG, "Hello <b>big</b> world", "Hello <b>bog</b> world!", "Hello <b>b[-[i]-][+[o]+]g</b> world[+[!]+]",
        "Hello <b>b<sd:mcDel nodeXp=\"b[1]/text()[1]\" start=\"1\" end=\"2\"></sd:mcDel><sd:mcIns nodeXp=\"b[1]/text()[1]\" offset=\"2\">o</sd:mcIns>g</b> world"
            + "<sd:mcIns nodeXp=\"text()[2]\" offset=\"6\">!</sd:mcIns>");
    // start 6 and end 10 in "Hello big " cover "big "; the f of "fat" is deleted as 0..1 inside b.
    check(CFG, "Hello big <b>fat</b> world", "Hello <b>at</b> world", "Hello [-[big ]-]<b>[-[f]-]at</b> world",
        "Hello <sd:mcDel nodeXp=\"text()[1]\" start=\"6\" end=\"10\"></sd:mcDel><b><sd:mcDel nodeXp=\"b[1]/text()[1]\" start=\"0\" end=\"1\"></sd:mcDel>at</b> world");
  }

  /** An inline element added (sd:mcWrap) around kept or inserted text. */
  @Test
  public void inlineEltAdded() throws Exception {
    // Kept text gets an sd:mcWrap at offset 6 of the base text, and the wrap carries the new
    // element with its attribute.
    check(CFG, "Hello big world", "Hello <b c=\"1\">big</b> world", "Hello [+[<b c=\"1\">]+]big[+[</b>]+] world",
        "Hello <sd:mcWrap nodeXp=\"text()[1]\" offset=\"6\"><b c=\"1\">big</b></sd:mcWrap> world");
    // A non-inline x after the wrap does not stop "y" at offset 1 from being wrapped.
    check(CFG, "ay<x/>z", "a<b>y</b><x/>z", "a[+[<b>]+]y[+[</b>]+]<x></x>z", "a<sd:mcWrap nodeXp=\"text()[1]\" offset=\"1\"><b>y</b></sd:mcWrap><x></x>z");
    // When the wrapped text is new, the mcWrap holds an mcIns, and the added space follows as its
    // own mcIns.
    check(CFG, "Hello world", "Hello <b>big</b> world", "Hello [+[<b>]+][+[big]+][+[</b>]+][+[ ]+]world",
        "Hello <sd:mcWrap nodeXp=\"text()[1]\" offset=\"6\"><b><sd:mcIns nodeXp=\"text()[1]\" offset=\"6\">big</sd:mcIns></b></sd:mcWrap>"
            + "<sd:mcIns nodeXp=\"text()[1]\" offset=\"6\"> </sd:mcIns>world");
  }

  /** An inline element removed (sd:mcUnwrapStart/End), with or without its text, or replaced. */
  @Test
  public void inlineEltRemoved() throws Exception {
    // Unwrapped text stays as kept text between the start and end markers.
    check(CFG, "Hello <b>big</b> world", "Hello big world", "Hello [-[<b>]-]big[-[</b>]-] world",
        "Hello <sd:mcUnwrapStart nodeXp=\"b[1]\"></sd:mcUnwrapStart>big<sd:mcUnwrapEnd nodeXp=\"b[1]\"></sd:mcUnwrapEnd> world");
    // The removed element's text is deleted as 0..3 of b's text, and the space as 0..1 of the text
    // after b.
    check(CFG, "Hello <b>big</b> world", "Hello world", "Hello [-[<b>]-][-[big]-][-[</b>]-][-[ ]-]world",
        "Hello <sd:mcUnwrapStart nodeXp=\"b[1]\"></sd:mcUnwrapStart><sd:mcDel nodeXp=\"b[1]/text()[1]\" start=\"0\" end=\"3\"></sd:mcDel>"
            + "<sd:mcUnwrapEnd nodeXp=\"b[1]\"></sd:mcUnwrapEnd><sd:mcDel nodeXp=\"text()[2]\" start=\"0\" end=\"1\"></sd:mcDel>world");
    // Swapping b for i unwraps b and wraps the kept text in i, so the mcUnwrapEnd lands inside the
    // new i.
    check(CFG, "Hello <b>big</b> world", "Hello <i>big</i> world", "Hello [-[<b>]-][+[<i>]+]big[-[</b>]-][+[</i>]+] world",
        "Hello <sd:mcUnwrapStart nodeXp=\"b[1]\"></sd:mcUnwrapStart><sd:mcWrap nodeXp=\"b[1]\" offset=\"0\"><i>big<sd:mcUnwrapEnd nodeXp=\"b[1]\"></sd:mcUnwrapEnd></i></sd:mcWrap> world");
  }

  /** An inline element kept with a changed attribute. */
  @Test
  public void inlineEltAttrChanged() throws Exception {
    // An attribute change on a kept inline element stays inside b as an sd:val and also adds a Val
    // line.
    check(CFG, "Hello <b x=\"1\">big</b> world", "Hello <b x=\"2\">big</b> world", "Hello <b x=\"2\">big</b> world\nVal: /d[1]/p[1]/b[1]/@x : '1' -> '2'",
        "Hello <b x=\"2\"><sd:val nodeXp=\"/d[1]/p[1]/b[1]/@x\">2</sd:val>big</b> world");
  }

  /** An inline element end moved (sd:mcMoveEnd), its malus moved from equivalences to changes. */
  @Test
  public void inlineEltEndMoved() throws Exception {
    // Scores come back as equivalences, changes, adds and removes; the end move puts 64 in
    // changes, while adds and removes stay zero.
    IDiffSimilResult vRes = check(CFG, "Hello <b>big</b> world", "Hello <b>big world</b>", "Hello <b>big[~[</b>]~] world</b>",
        "Hello <b>big<sd:mcMoveEnd nodeXp=\"b[1]\"></sd:mcMoveEnd> world</b>");
    assertEquals(Arrays.asList(1562, 64, 0, 0), Arrays.asList(vRes.getEquivalencesScore(), vRes.getChangesScore(), vRes.getAddsScore(), vRes.getRemovesScore()));
    // In the reverse move the end tag goes back before " world", and the marker sits where the
    // base end was, after "world".
    check(CFG, "Hello <b>big world</b>", "Hello <b>big</b> world", "Hello <b>big</b> world[~[</b>]~]",
        "Hello <b>big</b> world<sd:mcMoveEnd nodeXp=\"b[1]\"></sd:mcMoveEnd>");
    // Three nested ends moved past z give one mcMoveEnd each, innermost first.
    check(CFG, "<b><i><b>y</b></i></b>z", "<b><i><b>yz</b></i></b>", "<b><i><b>y[~[</b>]~][~[</i>]~][~[</b>]~]z</b></i></b>",
        "<b><i><b>y<sd:mcMoveEnd nodeXp=\"b[1]/i[1]/b[1]\"></sd:mcMoveEnd><sd:mcMoveEnd nodeXp=\"b[1]/i[1]\"></sd:mcMoveEnd><sd:mcMoveEnd nodeXp=\"b[1]\"></sd:mcMoveEnd>z</b></i></b>");
  }

  /** An extra element kept with changes inside, also in a paragraph with no text. */
  @Test
  public void extraNodeKeptWithChanges() throws Exception {
    // The note is kept, so its text change comes as a Val line, and an sd:val is placed inside
    // note before its candidate text.
    check(CFG, "Hello <note t=\"a\">n</note> world", "Hello <note t=\"a\">m</note> world", "Hello <note t=\"a\">m</note> world\nVal: /d[1]/p[1]/note[1]/text()[1] : 'n' -> 'm'",
        "Hello <note t=\"a\"><sd:val nodeXp=\"/d[1]/p[1]/note[1]/text()[1]\">m</sd:val>m</note> world");
    // A paragraph holding only an element still pairs, with the Val inside x.
    check(CFG, "<x>1</x>", "<x>2</x>", "<x>2</x>\nVal: /d[1]/p[1]/x[1]/text()[1] : '1' -> '2'",
        "<x><sd:val nodeXp=\"/d[1]/p[1]/x[1]/text()[1]\">2</sd:val>2</x>");
    // A changed comment gives a Val line but no sd:val in the XML.
    check(CFG, "a<!--x-->b", "a<!--y-->b", "a<!--y-->b\nVal: /d[1]/p[1]/comment()[1] : 'x' -> 'y'", "a<!--y-->b");
  }

  /** Extra nodes added and removed, shown inline or as sd:add/sd:rem by extraNodeShown. */
  @Test
  public void extraNodeAddedRemoved() throws Exception {
    // Added notes become inline mcIns, while x, which is not listed in extraNodeShown, becomes an
    // sd:add; the trailing empty note uses nodeXp "." at offset 0.
    check(CFG, "Hello world", "Hello <note>n</note><x>1</x> world<note/>", "Hello [+[<note>n</note>]+][+[<x>1</x>]+][+[ ]+]world[+[<note></note>]+]",
        "Hello <sd:mcIns nodeXp=\"text()[1]\" offset=\"6\"><note>n</note></sd:mcIns><sd:add nodeXp=\"text()[1]\" offset=\"6\"><x>1</x></sd:add>"
            + "<sd:mcIns nodeXp=\"text()[1]\" offset=\"6\"> </sd:mcIns>world<sd:mcIns nodeXp=\".\" offset=\"0\"><note></note></sd:mcIns>");
    // The reverse maps the same way: notes become mcDel and x becomes sd:rem, with note indexes 1
    // and 2 counted in the base.
    check(CFG, "Hello <note>n</note><x>1</x> world<note/>", "Hello world", "Hello [-[<note>n</note>]-][-[<x>1</x>]-][-[ ]-]world[-[<note></note>]-]",
        "Hello <sd:mcDel nodeXp=\"note[1]\"></sd:mcDel><sd:rem nodeXp=\"x[1]\"></sd:rem><sd:mcDel nodeXp=\"text()[2]\" start=\"0\" end=\"1\"></sd:mcDel>world"
            + "<sd:mcDel nodeXp=\"note[2]\"></sd:mcDel>");
    // With an unnamed extraNodeShown, b is shown inline as an mcIns; since no inlineElt is set, b
    // is inserted whole rather than wrapped.
    check(cfg("<elt name=\"p\" analyzer=\"" + MIXCT + "\"><extraNodeShown/></elt>"), "Hello world", "Hello <b>big</b> world", "Hello [+[<b>big</b>]+][+[ ]+]world",
        "Hello <sd:mcIns nodeXp=\"text()[1]\" offset=\"6\"><b>big</b></sd:mcIns><sd:mcIns nodeXp=\"text()[1]\" offset=\"6\"> </sd:mcIns>world");
  }

  /** Identical paragraphs give no difference. */
  @Test
  public void identicalParagraphs() throws Exception {
    // Text, inline and extra elements, an attribute, an empty element and a comment together must
    // all compare as equal.
    String vDoc = "<d><p a=\"1\">Hi <b c=\"2\">big <i>fat</i></b> <note>n</note><x/><!--c--> world</p></d>";
    DiffRun vRun = DiffRun.compare(CFG, vDoc, vDoc);
    assertEquals(Collections.emptyList(), vRun.lines());
    assertEquals("", vRun.xml());
  }

  /** A paragraph too different loses against remove+add; default inline filter. */
  @Test
  public void tooDifferentReplaced() throws Exception {
    // ThresholdStopAnalyzer with no thresholdEquiv over MixCtAnalyzer, whose entry names no
    // inlineElt.
    String vCfg = cfg("<elt name=\"p\" analyzer=\"eu.velvevo.diff.bcd.analyzer.ThresholdStopAnalyzer\"><subAnalyzer type=\"" + MIXCT + "\"/></elt>");
    DiffRun vRun = DiffRun.compare(vCfg, "<d><p>abc</p></d>", "<d><p>xyz</p></d>");
    // "abc" and "xyz" share nothing, so the paragraph is replaced whole.
    assertEquals(Arrays.asList("Replace: /d[1]/p[1] : <p>xyz</p>"), vRun.lines());
    assertEquals("<sd:replace nodeXp=\"/d[1]/p[1]\"><p>xyz</p></sd:replace>", vRun.xml());
    // Even without any inlineElt, u is unwrapped, so u counts as inline by default.
    check(vCfg, "Hello <u>big</u> world", "Hello big world", "Hello [-[<u>]-]big[-[</u>]-] world",
        "Hello <sd:mcUnwrapStart nodeXp=\"u[1]\"></sd:mcUnwrapStart>big<sd:mcUnwrapEnd nodeXp=\"u[1]\"></sd:mcUnwrapEnd> world");
  }

  /** A paragraph worse than the best so far is aborted. */
  @Test
  public void worseParagraphAbortedInBag() throws Exception {
    // A bag of p children lets each candidate p compete for the base p.
    DiffRun vRun = DiffRun.compare(cfg("<elt name=\"d\"><bag><eltChild name=\"p\" analyzer=\"" + MIXCT + "\"><inlineElt name=\"b\"/></eltChild></bag></elt>"),
        "<d><p>Hello <b>big</b> world</p></d>", "<d><p>Hello <b>big</b> world!</p><p>Bye <b>x</b></p></d>");
    // The near paragraph wins and gives the MixCt line; the other is added at offset 1 rather than
    // compared.
    assertEquals(Arrays.asList(HR + "Hello <b>big</b> world[+[!]+]", "Add: /d[1] @1 : <p>Bye <b>x</b></p>"), vRun.lines());
    assertEquals(XML + "Hello <b>big</b> world<sd:mcIns nodeXp=\"text()[2]\" offset=\"6\">!</sd:mcIns></sd:mixCt>"
        + "<sd:add nodeXp=\"/d[1]\" offset=\"1\"><p>Bye <b>x</b></p></sd:add>", vRun.xml());
  }

  /** useDiffDelta="word"; an inlineElt with no matcher makes every element inline. */
  @Test
  public void wordDeltaEveryEltInline() throws Exception {
    // Word mode widens "cat" to "cot" as whole words inside x, and with the empty inlineElt the
    // trailing space and the comment are deleted inline.
    check(cfg("<elt name=\"p\" analyzer=\"" + MIXCT + "\" useDiffDelta=\"word\"><inlineElt/></elt>"), "The <x>cat</x> sat <!--c-->", "The <x>cot</x> sat",
        "The <x>[-[cat]-][+[cot]+]</x> sat[-[ ]-][-[<!--c-->]-]",
        "The <x><sd:mcDel nodeXp=\"x[1]/text()[1]\" start=\"0\" end=\"3\"></sd:mcDel><sd:mcIns nodeXp=\"x[1]/text()[1]\" offset=\"3\">cot</sd:mcIns></x> sat"
            + "<sd:mcDel nodeXp=\"text()[2]\" start=\"4\" end=\"5\"></sd:mcDel><sd:mcDel nodeXp=\"comment()[1]\"></sd:mcDel>");
  }

  /** The next element decides remove or add, never looking past the paragraph. */
  @Test
  public void nextEltDecides() throws Exception {
    // A removed x before a kept b becomes an sd:rem, not an inline mcDel.
    check(CFG, "Hello <x>1</x><b>big</b> world", "Hello <b>big</b> world", "Hello [-[<x>1</x>]-]<b>big</b> world",
        "Hello <sd:rem nodeXp=\"x[1]\"></sd:rem><b>big</b> world");
    // An inserted x is an sd:add placed at b[1], offset 0.
    check(CFG, "Hello <b>big</b> world", "Hello <x>1</x><b>big</b> world", "Hello [+[<x>1</x>]+]<b>big</b> world",
        "Hello <sd:add nodeXp=\"b[1]\" offset=\"0\"><x>1</x></sd:add><b>big</b> world");
    // y sits outside p in the base and inside p in the candidate; it is not paired across the
    // paragraph bound.
    DiffRun vRun = DiffRun.compare(CFG, "<d><p>a<x/></p><y/></d>", "<d><p>a<y/><x/></p></d>");
    assertEquals(Arrays.asList(HR + "a[+[<y></y>]+]<x></x>", "Rem: /d[1]/y[1]"), vRun.lines());
    // The inner add refers to x[1], while the outer removal uses an absolute path.
    assertEquals(XML + "a<sd:add nodeXp=\"x[1]\" offset=\"0\"><y></y></sd:add><x></x></sd:mixCt><sd:rem nodeXp=\"/d[1]/y[1]\"></sd:rem>", vRun.xml());
  }

  /** Nodes met while deleting or inserting pair up; kept ends close together. */
  @Test
  public void pairsWhileDeletingOrInserting() throws Exception {
    // A kept x between two texts leaves the deletion in the second base text.
    check(CFG, "a<x/>bc", "a<x/>c", "a<x></x>[-[b]-]c", "a<x></x><sd:mcDel nodeXp=\"text()[2]\" start=\"0\" end=\"1\"></sd:mcDel>c");
    check(CFG, "a<x/>c", "a<x/>bc", "a<x></x>[+[b]+]c", "a<x></x><sd:mcIns nodeXp=\"text()[1]\" offset=\"1\">b</sd:mcIns>c");
    // Trailing text after a kept b is deleted as text()[2] of the base.
    check(CFG, "x<b>y</b>z", "x<b>y</b>", "x<b>y</b>[-[z]-]", "x<b>y</b><sd:mcDel nodeXp=\"text()[2]\" start=\"0\" end=\"1\"></sd:mcDel>");
    // Trailing text inserted after b is reported at offset 1 of b's text.
    check(CFG, "x<b>y</b>", "x<b>y</b>z", "x<b>y</b>[+[z]+]", "x<b>y</b><sd:mcIns nodeXp=\"b[1]/text()[1]\" offset=\"1\">z</sd:mcIns>");
    // The empty i is wrapped and x is added inside b, both at b[1], offset 0.
    check(CFG, "x<b>y</b>z", "x<b>y<i/><x/></b>z", "x<b>y[+[<i>]+][+[</i>]+][+[<x></x>]+]</b>z",
        "x<b>y<sd:mcWrap nodeXp=\"b[1]\" offset=\"0\"><i></i></sd:mcWrap><sd:add nodeXp=\"b[1]\" offset=\"0\"><x></x></sd:add></b>z");
  }
}

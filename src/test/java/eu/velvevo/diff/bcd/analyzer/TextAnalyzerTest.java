/*
 * Runs whole comparisons through DiffRun with small diffConfig texts built by text and stopP, then
 * checks both the readable difference lines and the serialized sd: XML produced for text nodes.
 * Each test changes one analyzer attribute (fixWhiteSpace, useDiffDelta, useLevenshteinScore, the
 * weights, customMatcher or thresholdEquiv) and shows how the pairing or the kind of difference
 * changes. stopP puts a ThresholdStopAnalyzer on p, so a text score just above or just below
 * thresholdEquiv turns a Val into a Replace.
 */
package eu.velvevo.diff.bcd.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import eu.velvevo.diff.bcd.DiffRun;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffCustomAnalyzerMatcher;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;

import java.util.Arrays;

import org.junit.Test;
import org.xml.sax.Attributes;

public class TextAnalyzerTest {

  /**
   * Package prefix joined to each short analyzer class name in the config attributes.
   */
  private static final String P = "eu.velvevo.diff.bcd.analyzer.";

  /**
   * Custom matcher that accepts only text nodes whose value starts with "x"; initFromXml reads
   * nothing, so the matcher needs no attributes.
   */
  public static class XText implements IDiffCustomAnalyzerMatcher {
    public boolean isMatch(IDiffNode pNode) {
      return pNode.getValue().startsWith("x");
    }

    public void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) {
    }
  }

  /**
   * Builds a config with one text entry; pAtts is pasted raw into the tag, so an empty string
   * leaves only the analyzer attribute.
   */
  private static String text(String pClass, String pAtts) {
    return "<diffConfig><contextAnalyzers><text analyzer=\"" + P + pClass + "\" " + pAtts + "/></contextAnalyzers></diffConfig>";
  }

  /**
   * p elements are scored by ThresholdStopAnalyzer over EltHomonymAnalyzer with the given
   * thresholdEquiv, and their text by TextAnalyzer with pTextAtts, so the text score decides
   * whether p is kept or replaced.
   */
  private static String stopP(String pThreshold, String pTextAtts) {
    return "<diffConfig><contextAnalyzers><elt name=\"p\" analyzer=\"" + P + "ThresholdStopAnalyzer\" thresholdEquiv=\"" + pThreshold
        + "\"><subAnalyzer type=\"" + P + "EltHomonymAnalyzer\"/></elt><text analyzer=\"" + P + "TextAnalyzer\" " + pTextAtts
        + "/></contextAnalyzers></diffConfig>";
  }

  /**
   * Lines are compared before the XML, and the varargs must equal pRun.lines() exactly and in
   * order; with no varargs the expected list is empty.
   */
  private static void check(DiffRun pRun, String pXml, String... pLines) throws Exception {
    assertEquals(Arrays.asList(pLines), pRun.lines());
    assertEquals(pXml, pRun.xml());
  }

  /** SimpleTextAnalyzer: white space differences count only without fixWhiteSpace. */
  @Test
  public void simpleTextFixWhiteSpace() throws Exception {
    // The base text mixes a space, a tab and a newline, while the candidate has the same words
    // with single spaces around them.
    String vB = "<r>a \t\n b</r>";
    check(DiffRun.compare(text("SimpleTextAnalyzer", ""), vB, "<r> a b </r>"), "<sd:val nodeXp=\"/r[1]/text()[1]\"> a b </sd:val>",
        "Val: /r[1]/text()[1] : 'a \t\n b' -> ' a b '");
    // With fixWhiteSpace the two texts count as equal, so there is no line and the XML is empty.
    check(DiffRun.compare(text("SimpleTextAnalyzer", "fixWhiteSpace=\"true\""), vB, "<r> a b </r>"), "");
    // A real letter change still shows, and the Val line keeps the raw base text with its tab and
    // newline.
    check(DiffRun.compare(text("SimpleTextAnalyzer", "fixWhiteSpace=\"true\""), vB, "<r> a c </r>"),
        "<sd:val nodeXp=\"/r[1]/text()[1]\"> a c </sd:val>", "Val: /r[1]/text()[1] : 'a \t\n b' -> ' a c '");
  }

  /** TextAnalyzer plain: a changed text is one sd:val. */
  @Test
  public void plain() throws Exception {
    check(DiffRun.compare(text("TextAnalyzer", "useDiffDelta=\"false\""), "<r><a>The cat</a></r>", "<r><a>The cot</a></r>"),
        "<sd:val nodeXp=\"/r[1]/a[1]/text()[1]\">The cot</sd:val>", "Val: /r[1]/a[1]/text()[1] : 'The cat' -> 'The cot'");
  }

  /** useLevenshteinScore: the nearest text wins; its score gives ratio 2946/3074 under ThresholdStop. */
  @Test
  public void levenshteinScore() throws Exception {
    // The candidate "abcdefgz" differs from the base by one letter and "abcdxxxx" by four, so the
    // first pairs as a Val and the second is added at offset 1 after it.
    check(DiffRun.compare(text("TextAnalyzer", "useLevenshteinScore=\"true\""), "<r><i>abcdefgh</i></r>", "<r><i>abcdefgz</i><i>abcdxxxx</i></r>"),
        "<sd:val nodeXp=\"/r[1]/i[1]/text()[1]\">abcdefgz</sd:val><sd:add nodeXp=\"/r[1]\" offset=\"1\"><i>abcdxxxx</i></sd:add>",
        "Val: /r[1]/i[1]/text()[1] : 'abcdefgh' -> 'abcdefgz'", "Add: /r[1] @1 : <i>abcdxxxx</i>");
    String vB = "<r><p>abcdefgh</p></r>", vC = "<r><p>abcdefgz</p></r>";
    // 2946/3074 is about 0.95836, which is above 0.9582, so p is kept with a Val; it is below
    // 0.9585, so the next call replaces p.
    check(DiffRun.compare(stopP("0.9582", "useLevenshteinScore=\"true\""), vB, vC), "<sd:val nodeXp=\"/r[1]/p[1]/text()[1]\">abcdefgz</sd:val>",
        "Val: /r[1]/p[1]/text()[1] : 'abcdefgh' -> 'abcdefgz'");
    check(DiffRun.compare(stopP("0.9585", "useLevenshteinScore=\"true\""), vB, vC), "<sd:replace nodeXp=\"/r[1]/p[1]\"><p>abcdefgz</p></sd:replace>",
        "Replace: /r[1]/p[1] : <p>abcdefgz</p>");
  }

  /** useDiffDelta: an sd:delta, without and with Levenshtein. */
  @Test
  public void diffDelta() throws Exception {
    String vXml = "<sd:delta nodeXp=\"/r[1]/text()[1]\">The c<sd:del>a</sd:del><sd:ins>o</sd:ins>t sat</sd:delta>";
    String vLine = "Delta: /r[1]/text()[1] : The c[-[a]-][+[o]+]t sat";
    // Both configs must give the identical delta, so Levenshtein scoring does not change how the
    // delta is written.
    check(DiffRun.compare(text("TextAnalyzer", "useDiffDelta=\"true\""), "<r>The cat sat</r>", "<r>The cot sat</r>"), vXml, vLine);
    check(DiffRun.compare(text("TextAnalyzer", "useDiffDelta=\"true\" useLevenshteinScore=\"true\""), "<r>The cat sat</r>", "<r>The cot sat</r>"), vXml, vLine);
  }

  /** useDiffDelta="word": changes widened to whole words. */
  @Test
  public void wordDelta() throws Exception {
    String vCfg = text("TextAnalyzer", "useDiffDelta=\"word\" useLevenshteinScore=\"true\"");
    check(DiffRun.compare(vCfg, "<r>The cat sat</r>", "<r>The cot sat</r>"),
        "<sd:delta nodeXp=\"/r[1]/text()[1]\">The <sd:del>cat</sd:del><sd:ins>cot</sd:ins> sat</sd:delta>", "Delta: /r[1]/text()[1] : The [-[cat]-][+[cot]+] sat");
    // Two single-letter changes inside "abcdef" widen to one del/ins pair for the whole word,
    // leaving " gh" as kept text.
    check(DiffRun.compare(vCfg, "<r>abcdef gh</r>", "<r>aXcdYf gh</r>"),
        "<sd:delta nodeXp=\"/r[1]/text()[1]\"><sd:del>abcdef</sd:del><sd:ins>aXcdYf</sd:ins> gh</sd:delta>",
        "Delta: /r[1]/text()[1] : [-[abcdef]-][+[aXcdYf]+] gh");
    // An insertion that adds a space inside the word still widens to the span "abcd" replaced by
    // "ab xcd".
    check(DiffRun.compare(vCfg, "<r>x abcd y</r>", "<r>x ab xcd y</r>"),
        "<sd:delta nodeXp=\"/r[1]/text()[1]\">x <sd:del>abcd</sd:del><sd:ins>ab xcd</sd:ins> y</sd:delta>",
        "Delta: /r[1]/text()[1] : x [-[abcd]-][+[ab xcd]+] y");
  }

  /** nodeWeight, valueWeight, lengthValueRate read: ratio 1044/1088 under ThresholdStop. */
  @Test
  public void weights() throws Exception {
    // nodeWeight 10, valueWeight 20 and lengthValueRate 0 give the ratio 1044/1088, about 0.95956.
    String vW = "nodeWeight=\"10\" valueWeight=\"20\" lengthValueRate=\"0\"";
    // 0.959 is below that ratio, so p is kept with a Val; 0.9596 is above it, so the next call
    // replaces p.
    check(DiffRun.compare(stopP("0.959", vW), "<r><p>ab</p></r>", "<r><p>ac</p></r>"), "<sd:val nodeXp=\"/r[1]/p[1]/text()[1]\">ac</sd:val>",
        "Val: /r[1]/p[1]/text()[1] : 'ab' -> 'ac'");
    check(DiffRun.compare(stopP("0.9596", vW), "<r><p>ab</p></r>", "<r><p>ac</p></r>"), "<sd:replace nodeXp=\"/r[1]/p[1]\"><p>ac</p></sd:replace>",
        "Replace: /r[1]/p[1] : <p>ac</p>");
  }

  /** isSameTotalScoreCalculator: same class and values pair, others do not. */
  @Test
  public void sameTotalScoreCalculator() throws Exception {
    // "xa" starts with x and "ya" does not, so the two text nodes fall under different analyzer
    // entries.
    String vM = "customMatcher=\"" + TextAnalyzerTest.class.getName() + "$XText\" ";
    // With only the matcher set, the pair still gives a Val.
    check(DiffRun.compare(text("TextAnalyzer", vM), "<r>xa</r>", "<r>ya</r>"), "<sd:val nodeXp=\"/r[1]/text()[1]\">ya</sd:val>",
        "Val: /r[1]/text()[1] : 'xa' -> 'ya'");
    // Shared expected XML for the two cases where the pair is not compared: the candidate text is
    // added at offset 0 and the base text is removed.
    String vXml = "<sd:add nodeXp=\"/r[1]\" offset=\"0\">ya</sd:add><sd:rem nodeXp=\"/r[1]/text()[1]\"></sd:rem>";
    check(DiffRun.compare(text("TextAnalyzer", vM + "nodeWeight=\"9\""), "<r>xa</r>", "<r>ya</r>"), vXml, "Add: /r[1] @0 : ya", "Rem: /r[1]/text()[1]");
    check(DiffRun.compare(text("SimpleTextAnalyzer", vM), "<r>xa</r>", "<r>ya</r>"), vXml, "Add: /r[1] @0 : ya", "Rem: /r[1]/text()[1]");
  }

  /** ThresholdStopAnalyzer: below thresholdEquiv replaced, above kept; no sub-analyzer aborts. */
  @Test
  public void thresholdStop() throws Exception {
    // The %s slot takes the optional thresholdEquiv attribute, placed right after the analyzer
    // attribute.
    String vCfg = "<diffConfig><contextAnalyzers><text analyzer=\"" + P + "ThresholdStopAnalyzer\"%s><subAnalyzer type=\"" + P
        + "TextAnalyzer\"/></text></contextAnalyzers></diffConfig>";
    // Without thresholdEquiv even a one-letter change is replaced; 0.4 is low enough for the same
    // pair to be kept as a Val.
    check(DiffRun.compare(String.format(vCfg, ""), "<r>abcdefgh</r>", "<r>abcdefgz</r>"), "<sd:replace nodeXp=\"/r[1]/text()[1]\">abcdefgz</sd:replace>",
        "Replace: /r[1]/text()[1] : abcdefgz");
    check(DiffRun.compare(String.format(vCfg, " thresholdEquiv=\"0.4\""), "<r>abcdefgh</r>", "<r>abcdefgz</r>"),
        "<sd:val nodeXp=\"/r[1]/text()[1]\">abcdefgz</sd:val>", "Val: /r[1]/text()[1] : 'abcdefgh' -> 'abcdefgz'");
    // With no sub-analyzer configured, computeSimilitude returns the very ABORTED instance, even
    // when every argument is null.
    assertSame(IDiffSimilResult.ABORTED, new ThresholdStopAnalyzer().computeSimilitude(null, null, null, null));
  }
}

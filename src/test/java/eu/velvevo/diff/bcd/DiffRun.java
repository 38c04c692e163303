package eu.velvevo.diff.bcd;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.xml.serializer.XmlStreamSerializer;
import eu.velvevo.xml.utils.SaxAttributes;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Runs a comparison as a caller does: a diffConfig text loaded through a SAX reader, two documents parsed by a namespace-aware DOM parser.
 */
public class DiffRun {

  /**
   * Public so tests can read the raw differences, for example to cast the first one and check its
   * scores.
   */
  public final IDiffContext fContext;

  protected DiffRun(IDiffContext pContext) {
    fContext = pContext;
  }

  /**
   * The first document is the base, the second the candidate; the config is parsed before either
   * of them.
   */
  public static DiffRun compare(String pConfig, String pBase, String pCandidate) throws Exception {
    return new DiffRun(loadConfig(pConfig).computeDifferences(parse(pBase), parse(pCandidate)));
  }

  public static DiffEngine loadConfig(String pConfig) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    DiffEngine vEngine = new DiffEngine();
    // The handler must be installed on the reader before parse, because the engine is filled only
    // while the config text is read.
    new DiffConfigSaxHandler(vEngine).initSaxHandlerForChildren(vReader);
    vReader.parse(new InputSource(new StringReader(pConfig)));
    return vEngine;
  }

  public static Document parse(String pXml) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // Namespace-aware parsing gives nodes a namespace URI and local name, which prefix-only
    // equality and Q{uri} XPaths rely on.
    vFactory.setNamespaceAware(true);
    return vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(pXml)));
  }

  /** The readable line of each difference. */
  public List<String> lines() {
    List<String> vLines = new ArrayList<>();
    for (IDifference vDiff : fContext.getDifferences())
      vLines.add(vDiff.toHumanReadable());
    return vLines;
  }

  /** The XML of the differences, inside one sd:diff element. */
  public String xml(IDifference.EXpMode pXpMode) throws Exception {
    StringWriter vWriter = new StringWriter();
    XmlStreamSerializer vSerializer = new XmlStreamSerializer(vWriter);
    // One attribute buffer serves both the wrapper element and every difference.
    SaxAttributes vAtts = new SaxAttributes();
    vSerializer.startElement(IDifference.NS, IDifference.LNAME_DIFF, IDifference.QNAME_DIFF, vAtts);
    for (IDifference vDiff : fContext.getDifferences())
      vDiff.toXmlB2C(vSerializer, vAtts, pXpMode);
    vSerializer.endElement(IDifference.NS, IDifference.LNAME_DIFF, IDifference.QNAME_DIFF);
    return vWriter.toString();
  }

  /** The XML of the differences in prefix mode, without the sd:diff element and its namespace declaration. */
  public String xml() throws Exception {
    String vXml = xml(IDifference.EXpMode.prefix);
    // The first '>' closes the sd:diff start tag and the last '<' opens its end tag; with no
    // difference they are adjacent and the result is "".
    return vXml.substring(vXml.indexOf('>') + 1, vXml.lastIndexOf('<'));
  }
}

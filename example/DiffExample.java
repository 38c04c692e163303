/*
 * Command-line entry point that compares two XML files under a diffConfig. It parses the
 * diffConfig with SAX into a DiffEngine, then parses the base and candidate files with one
 * namespace-aware DOM builder. It computes the differences once and prints them twice: first one
 * human-readable line each, then all of them inside one diff XML element written as UTF-8 to
 * standard output.
 */
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.xml.serializer.XmlStreamSerializer;
import eu.velvevo.xml.utils.SaxAttributes;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.XMLReader;

/**
 * Compares two XML files with a diffConfig and prints the differences, as text then as XML.
 * <p>
 * Arguments: diffConfig file, base file, candidate file and, optionally, an EXpMode name (prefix by default).
 */
public class DiffExample {

  public static void main(String[] pArgs) throws Exception {
    // Exit code 2 means the arguments are missing.
    if (pArgs.length < 3) {
      System.err.println("Usage: DiffExample <diffConfig.xml> <base.xml> <candidate.xml> [prefix|namespace|localName|wildcard]");
      System.exit(2);
    }
    // valueOf takes the exact constant name and throws IllegalArgumentException for any other
    // text.
    IDifference.EXpMode vXpMode = pArgs.length > 3 ? IDifference.EXpMode.valueOf(pArgs[3]) : IDifference.EXpMode.prefix;

    // The configuration fills the engine's schema.
    SAXParserFactory vSaxFactory = SAXParserFactory.newInstance();
    // Namespace awareness is required because the analyzers pair nodes by namespace and local
    // name.
    vSaxFactory.setNamespaceAware(true);
    XMLReader vReader = vSaxFactory.newSAXParser().getXMLReader();
    DiffEngine vEngine = new DiffEngine();
    new DiffConfigSaxHandler(vEngine).initSaxHandlerForChildren(vReader);
    // XMLReader.parse takes a system identifier, so the path is turned into a URI string.
    vReader.parse(new File(pArgs[0]).toURI().toString());

    DocumentBuilderFactory vDomFactory = DocumentBuilderFactory.newInstance();
    vDomFactory.setNamespaceAware(true);
    DocumentBuilder vBuilder = vDomFactory.newDocumentBuilder();
    Document vBase = vBuilder.parse(new File(pArgs[1]));
    Document vCandidate = vBuilder.parse(new File(pArgs[2]));

    // The engine must be configured before this call.
    IDiffContext vContext = vEngine.computeDifferences(vBase, vCandidate);
    for (IDifference vDiff : vContext.getDifferences())
      System.out.println(vDiff.toHumanReadable());

    // Writing through a UTF-8 writer keeps the output encoding the same whatever the platform
    // default is.
    Writer vOut = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
    XmlStreamSerializer vSerializer = new XmlStreamSerializer(vOut);
    SaxAttributes vAtts = new SaxAttributes();
    // A single root element keeps the output well formed even when there are no differences.
    vSerializer.startElement(IDifference.NS, IDifference.LNAME_DIFF, IDifference.QNAME_DIFF, vAtts);
    for (IDifference vDiff : vContext.getDifferences())
      vDiff.toXmlB2C(vSerializer, vAtts, vXpMode);
    vSerializer.endElement(IDifference.NS, IDifference.LNAME_DIFF, IDifference.QNAME_DIFF);
    vOut.write(System.lineSeparator());
    // Flushing is needed because the writer buffers its output. It is not closed, so System.out
    // stays open.
    vOut.flush();
  }
}

/*
 * Small working replacement of the maker's xml serializer library, written from this project's
 * calls only.
 */
package eu.velvevo.xml.serializer;

import eu.velvevo.commons.util.lang.ScException;

import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;

/**
 * Writes XML events to a Writer through the JDK's XMLStreamWriter (not repairing). A prefix's
 * namespace is declared on the element where the prefix is not yet bound to it. No XML declaration;
 * the writer is flushed when the outermost element ends.
 */
public class XmlStreamSerializer implements ISerializerHandler {

  protected final Writer fWriter;

  protected final XMLStreamWriter fXsw;

  /** In-scope bindings, innermost last. */
  protected final List<String> fPrefixes = new ArrayList<>();

  protected final List<String> fUris = new ArrayList<>();

  /** Binding count at each open element. */
  protected final Deque<Integer> fMarks = new ArrayDeque<>();

  public XmlStreamSerializer(Writer pWriter) {
    fWriter = pWriter;
    try {
      fXsw = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(pWriter);
    } catch (XMLStreamException e) {
      throw new ScException("Cannot create the XML stream writer", e);
    }
    fPrefixes.add(XMLConstants.XML_NS_PREFIX);
    fUris.add(XMLConstants.XML_NS_URI);
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    int vMark = fPrefixes.size();
    fMarks.push(vMark);
    String vName = bind(pUri, pQName);
    String[] vAttNames = new String[pAtts.getLength()];
    for (int i = 0; i < vAttNames.length; i++)
      vAttNames[i] = pAtts.getURI(i).isEmpty() ? pAtts.getQName(i) : bind(pAtts.getURI(i), pAtts.getQName(i));
    fXsw.writeStartElement(vName);
    for (int i = vMark; i < fPrefixes.size(); i++) {
      if (fPrefixes.get(i).isEmpty())
        fXsw.writeDefaultNamespace(fUris.get(i));
      else
        fXsw.writeNamespace(fPrefixes.get(i), fUris.get(i));
    }
    for (int i = 0; i < vAttNames.length; i++)
      fXsw.writeAttribute(vAttNames[i], pAtts.getValue(i));
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws Exception {
    fXsw.writeEndElement();
    int vMark = fMarks.pop();
    while (fPrefixes.size() > vMark) {
      fPrefixes.remove(fPrefixes.size() - 1);
      fUris.remove(fUris.size() - 1);
    }
    flushAtTop();
  }

  @Override
  public void characters(String pText) throws Exception {
    fXsw.writeCharacters(pText);
  }

  @Override
  public void comment(String pText) throws Exception {
    fXsw.writeComment(pText);
    flushAtTop();
  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws Exception {
    if (pData == null || pData.isEmpty())
      fXsw.writeProcessingInstruction(pTarget);
    else
      fXsw.writeProcessingInstruction(pTarget, pData);
    flushAtTop();
  }

  /** Flushes the writers when no element is open. */
  protected void flushAtTop() throws Exception {
    if (fMarks.isEmpty()) {
      fXsw.flush();
      fWriter.flush();
    }
  }

  /**
   * Declares the qname's prefix on the current element when it is not bound to the uri in scope
   * (an unprefixed element with no namespace inside a default namespace gets xmlns=""). Returns the
   * qname.
   */
  protected String bind(String pUri, String pQName) {
    String vUri = pUri == null ? "" : pUri;
    int vSep = pQName.indexOf(':');
    String vPrefix = vSep < 0 ? "" : pQName.substring(0, vSep);
    if (!vUri.equals(lookup(vPrefix))) {
      fPrefixes.add(vPrefix);
      fUris.add(vUri);
    }
    return pQName;
  }

  /** The in-scope uri of the prefix: "" for an unbound default prefix, null for another one. */
  protected String lookup(String pPrefix) {
    for (int i = fPrefixes.size() - 1; i >= 0; i--) {
      if (fPrefixes.get(i).equals(pPrefix))
        return fUris.get(i);
    }
    return pPrefix.isEmpty() ? "" : null;
  }
}

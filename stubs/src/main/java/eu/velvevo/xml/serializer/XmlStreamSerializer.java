/*
 * Small working replacement of the maker's xml serializer library, written from this project's
 * calls only.
 */
package eu.velvevo.xml.serializer;

import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Writes XML events to a Writer through the JDK's XMLStreamWriter (not repairing). Namespace
 * declarations are added where a prefix is not yet bound to the wanted uri. No XML declaration.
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
      XMLOutputFactory vFactory = XMLOutputFactory.newDefaultFactory();
      vFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.FALSE);
      fXsw = vFactory.createXMLStreamWriter(pWriter);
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
    Map<String, String> vUsed = new HashMap<>();
    String vUri = pUri == null ? "" : pUri;
    String vQName = pQName == null || pQName.isEmpty() ? pLocalName : pQName;
    int vSep = vQName.indexOf(':');
    String vPrefix = vUri.isEmpty() || vSep < 0 ? "" : vQName.substring(0, vSep);
    String vName = vQName.substring(vSep + 1);
    bind(vPrefix, vUri);
    vUsed.put(vPrefix, vUri);
    int vCount = pAtts == null ? 0 : pAtts.getLength();
    String[] vAttNames = new String[vCount];
    for (int vI = 0; vI < vCount; vI++) {
      String vAttQName = pAtts.getQName(vI);
      if (vAttQName == null || vAttQName.isEmpty()) vAttQName = pAtts.getLocalName(vI);
      if (vAttQName.equals("xmlns") || vAttQName.startsWith("xmlns:")) continue;
      String vAttUri = pAtts.getURI(vI) == null ? "" : pAtts.getURI(vI);
      int vAttSep = vAttQName.indexOf(':');
      String vAttName = vAttQName.substring(vAttSep + 1);
      if (vAttUri.isEmpty()) {
        vAttNames[vI] = vAttName;
        continue;
      }
      String vAttPrefix = vAttSep < 0 ? "" : vAttQName.substring(0, vAttSep);
      String vOther = vUsed.get(vAttPrefix);
      if (vAttPrefix.isEmpty() || (vOther != null && !vOther.equals(vAttUri))) {
        vAttPrefix = findBoundPrefix(vAttUri, vUsed);
      }
      bind(vAttPrefix, vAttUri);
      vUsed.put(vAttPrefix, vAttUri);
      vAttNames[vI] = vAttPrefix + ':' + vAttName;
    }
    fXsw.writeStartElement(vPrefix.isEmpty() ? vName : vPrefix + ':' + vName);
    for (int vI = vMark; vI < fPrefixes.size(); vI++) {
      if (fPrefixes.get(vI).isEmpty()) fXsw.writeDefaultNamespace(fUris.get(vI));
      else fXsw.writeNamespace(fPrefixes.get(vI), fUris.get(vI));
    }
    for (int vI = 0; vI < vCount; vI++) {
      if (vAttNames[vI] != null) fXsw.writeAttribute(vAttNames[vI], pAtts.getValue(vI));
    }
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
    if (pData == null || pData.isEmpty()) fXsw.writeProcessingInstruction(pTarget);
    else fXsw.writeProcessingInstruction(pTarget, pData);
    flushAtTop();
  }

  /** Flushes the writers when no element is open. */
  private void flushAtTop() throws Exception {
    if (fMarks.isEmpty()) {
      fXsw.flush();
      fWriter.flush();
    }
  }

  /** The in-scope uri of the prefix: "" for an unbound default prefix, null for another one. */
  private String lookup(String pPrefix) {
    for (int vI = fPrefixes.size() - 1; vI >= 0; vI--) {
      if (fPrefixes.get(vI).equals(pPrefix)) return fUris.get(vI);
    }
    return pPrefix.isEmpty() ? "" : null;
  }

  /** Adds a declaration on the current element when the prefix is not bound to the uri. */
  private void bind(String pPrefix, String pUri) {
    if (!pUri.equals(lookup(pPrefix))) {
      fPrefixes.add(pPrefix);
      fUris.add(pUri);
    }
  }

  /** A non-default prefix bound to the uri and free on this element, or a new one. */
  private String findBoundPrefix(String pUri, Map<String, String> pUsed) {
    for (int vI = fPrefixes.size() - 1; vI >= 0; vI--) {
      String vPrefix = fPrefixes.get(vI);
      if (!vPrefix.isEmpty() && fUris.get(vI).equals(pUri) && pUri.equals(lookup(vPrefix))
          && (!pUsed.containsKey(vPrefix) || pUri.equals(pUsed.get(vPrefix)))) {
        return vPrefix;
      }
    }
    int vN = 0;
    while (lookup("ns" + vN) != null || pUsed.containsKey("ns" + vN)) vN++;
    return "ns" + vN;
  }
}

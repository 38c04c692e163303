/*
 * Small working replacement of the maker's commons library, written from this project's calls
 * only.
 */
package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of fragment handlers: counts the depth, hands start and end tags to the x-methods and gives
 * control back to the parent handler at the end tag of the element that owns the fragment.
 */
public class FragmentSaxHandlerBase extends DefaultHandler implements IFragmentSaxHandler {

  protected XMLReader fReader;

  protected ContentHandler fParent;

  protected int fDepth;

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    fReader = pReader;
    fParent = pReader.getContentHandler();
    fDepth = 0;
    pReader.setContentHandler(this);
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    fDepth++;
    try {
      xStartElement(pUri, pLocalName, pQName, pAttributes);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (fDepth == 0) {
      if (fParent != null) {
        fReader.setContentHandler(fParent);
        fParent.endElement(pUri, pLocalName, pQName);
      }
      return;
    }
    fDepth--;
    try {
      xEndElement(pUri, pLocalName, pQName);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  /** Passes prefix bindings on to the parent, so that its namespace resolver stays in step. */
  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    if (fParent != null) fParent.startPrefixMapping(pPrefix, pUri);
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    if (fParent != null) fParent.endPrefixMapping(pPrefix);
  }

  /** Handles a start tag; returns whether the element was recognised. */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

  /** Handles an end tag. */
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  }

  /** The reader this handler is installed on. */
  protected XMLReader getXMLReader() {
    return fReader;
  }
}

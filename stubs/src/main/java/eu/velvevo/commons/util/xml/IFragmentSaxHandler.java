/*
 * Small working replacement of the maker's commons library, written from this project's calls
 * only.
 */
package eu.velvevo.commons.util.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

/**
 * A SAX handler that reads a fragment of a document: it is installed on the reader for the
 * children of the current element and gives control back at its end.
 */
public interface IFragmentSaxHandler extends ContentHandler {

  /** Installs this handler on the reader, remembering the current one as its parent. */
  void initSaxHandlerForChildren(XMLReader pReader);
}

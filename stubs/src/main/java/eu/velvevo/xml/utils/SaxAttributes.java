/*
 * Small working replacement of the maker's xml utils library, written from this project's calls
 * only.
 */
package eu.velvevo.xml.utils;

import org.xml.sax.helpers.AttributesImpl;

/**
 * A reusable attribute buffer.
 */
public class SaxAttributes extends AttributesImpl {

  /** Empties the buffer. */
  public void reset() {
    clear();
  }

  /** Adds an attribute with no namespace. */
  public void add(String pQName, String pValue) {
    addAttribute("", pQName, pQName, "CDATA", pValue);
  }
}

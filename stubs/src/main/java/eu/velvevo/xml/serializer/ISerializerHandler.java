/*
 * Small working replacement of the maker's xml serializer library, written from this project's
 * calls only.
 */
package eu.velvevo.xml.serializer;

import org.xml.sax.Attributes;

/**
 * Receives XML events to write. A uri null or "" means no namespace.
 */
public interface ISerializerHandler {

  void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception;

  void endElement(String pUri, String pLocalName, String pQName) throws Exception;

  void characters(String pText) throws Exception;

  void comment(String pText) throws Exception;

  void processingInstruction(String pTarget, String pData) throws Exception;
}

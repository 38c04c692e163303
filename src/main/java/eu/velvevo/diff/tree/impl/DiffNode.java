/*
 * Builds a comparison tree from a namespace-aware DOM Document or Element and exposes it through
 * IDiffNode. build picks the root kind. buildElement creates an element and its attributes,
 * dropping namespace declarations, then recurses through buildChildren, which merges runs of text
 * and CDATA into one text node and drops doctypes and other unhandled kinds. setChildren then
 * chains the nextSibling links. The analyzer and the total score are fetched lazily from the
 * context and cached, and the data map is created on the first write. toXml replays a node into a
 * serializer handler, collecting attributes in a shared buffer before startElement, and toString
 * relies on it except for text and attributes.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.serializer.XmlStreamSerializer;
import eu.velvevo.xml.utils.SaxAttributes;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;

/**
 * Noeud d'arbre comparé construit depuis un DOM (utilisable comme base ou candidat).
 * <p>
 * Conserve les elements, attributs (hors déclarations xmlns), textes (CDATA compris, textes adjacents fusionnés), commentaires et PI.
 */
public class DiffNode implements IDiffBNode, IDiffCNode {

  /**
   * Shared empty array: the default children of every node and the attribute array of an element
   * without attributes, so getChildren never returns null.
   */
  protected static final IDiffNode[] EMPTY = new IDiffNode[0];

  /**
   * A DOM Node type constant; it is the switch key of toXml and toString.
   */
  protected short fType;

  protected String fValue;

  protected String fNs;

  protected String fLName;

  protected String fQName;

  /** Null sauf pour un element. */
  protected IDiffNode[] fAttributes;

  protected IDiffNode[] fChildren = EMPTY;

  protected IDiffNode fParent;

  protected IDiffNode fNextSibling;

  protected IDiffAnalyzer fAnalyzer;

  /** Créée à la première écriture. */
  protected Map<String, Object> fData;

  /**
   * Stays 0 until computed; the separate flag below is what marks it as known, so a real score of
   * 0 is still cached.
   */
  protected int fTotalScore;

  protected boolean fTotalScoreComputed;

  /**
   * Names are interned so that they can be compared with ==; null stays null.
   */
  protected DiffNode(short pType, String pValue, String pNs, String pLName, String pQName) {
    fType = pType;
    fValue = pValue;
    fNs = intern(pNs);
    fLName = intern(pLName);
    fQName = intern(pQName);
  }

  /**
   * Construit l'arbre d'un Document ou d'un Element DOM (namespace-aware). Un Element seul devient une racine sans parent.
   */
  public static DiffNode build(Node pNode) {
    DiffNode vRoot;
    switch (pNode.getNodeType()) {
      case Node.DOCUMENT_NODE:
        // A document root has no value and no names, and its parent stays null.
        vRoot = new DiffNode(Node.DOCUMENT_NODE, null, null, null, null);
        vRoot.setChildren(buildChildren(pNode, vRoot));
        return vRoot;
      case Node.ELEMENT_NODE:
        // A lone element becomes a root with a null parent.
        return buildElement(pNode, null);
      default:
        throw new IllegalArgumentException("Document or Element expected: " + pNode.getNodeName());
    }
  }

  protected static DiffNode buildElement(Node pElt, DiffNode pParent) {
    String vNs = pElt.getNamespaceURI();
    // An empty namespace URI is turned into null, the convention for "no namespace".
    DiffNode vElt = new DiffNode(Node.ELEMENT_NODE, null, emptyToNull(vNs), localName(pElt), pElt.getNodeName());
    vElt.fParent = pParent;
    NamedNodeMap vAtts = pElt.getAttributes();
    List<IDiffNode> vList = new ArrayList<>();
    for (int i = 0; i < vAtts.getLength(); i++) {
      Node vAtt = vAtts.item(i);
      // In a namespace-aware DOM, xmlns and xmlns:p declarations sit in the XMLNS namespace; they
      // are dropped, so differing prefix declarations produce no attribute.
      if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(vAtt.getNamespaceURI()))
        continue;
      DiffNode vNode = new DiffNode(Node.ATTRIBUTE_NODE, vAtt.getNodeValue(), emptyToNull(vAtt.getNamespaceURI()), localName(vAtt), vAtt.getNodeName());
      vNode.fParent = vElt;
      vList.add(vNode);
    }
    // An element always gets a non-null array, EMPTY when it has no kept attributes; other node
    // kinds keep null.
    vElt.fAttributes = vList.isEmpty() ? EMPTY : vList.toArray(new IDiffNode[vList.size()]);
    vElt.setChildren(buildChildren(pElt, vElt));
    return vElt;
  }

  /** Les enfants retenus de pNode ; les textes qui se suivent (une fois les noeuds ignorés écartés) ne forment qu'un. */
  protected static List<DiffNode> buildChildren(Node pNode, DiffNode pParent) {
    List<DiffNode> vList = new ArrayList<>();
    StringBuilder vText = null;
    for (Node vCh = pNode.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
      DiffNode vNode;
      switch (vCh.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          // Text and CDATA only accumulate here and become a node when a kept node or the end of
          // the list is reached; "a", CDATA "b" and "c" give one text "abc".
          if (vText == null)
            vText = new StringBuilder();
          vText.append(vCh.getNodeValue());
          continue;
        case Node.ELEMENT_NODE:
          vNode = buildElement(vCh, pParent);
          break;
        case Node.COMMENT_NODE:
          vNode = new DiffNode(Node.COMMENT_NODE, vCh.getNodeValue(), null, null, null);
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          // The PI target is stored as both the local and the qualified name; toXml writes fQName
          // as the target.
          vNode = new DiffNode(Node.PROCESSING_INSTRUCTION_NODE, vCh.getNodeValue(), null, vCh.getNodeName(), vCh.getNodeName());
          break;
        default:
          // Skipped nodes do not flush the pending text, so text on both sides of a doctype or
          // entity reference still merges into one node.
          continue; // doctype, entity ref...
      }
      // The pending text is flushed before the kept node so that document order is preserved.
      if (vText != null) {
        vList.add(newText(vText, pParent));
        vText = null;
      }
      // Sets the parent of comments and PIs; elements already received the same parent in
      // buildElement.
      vNode.fParent = pParent;
      vList.add(vNode);
    }
    // A text run at the end of the children is only emitted here.
    if (vText != null)
      vList.add(newText(vText, pParent));
    return vList;
  }

  protected static DiffNode newText(StringBuilder pText, DiffNode pParent) {
    DiffNode vNode = new DiffNode(Node.TEXT_NODE, pText.toString(), null, null, null);
    vNode.fParent = pParent;
    return vNode;
  }

  /** Fixe les enfants et chaîne leurs nextSibling. */
  protected void setChildren(List<DiffNode> pChildren) {
    // An empty list leaves fChildren as EMPTY.
    if (pChildren.isEmpty())
      return;
    fChildren = pChildren.toArray(new IDiffNode[pChildren.size()]);
    // Stops one short of the end, so the last child's fNextSibling stays null.
    for (int i = 0; i < pChildren.size() - 1; i++)
      pChildren.get(i).fNextSibling = pChildren.get(i + 1);
  }

  protected static String localName(Node pNode) {
    // getLocalName returns null for nodes created without namespace support; the node name is used
    // instead.
    String vLName = pNode.getLocalName();
    return vLName != null ? vLName : pNode.getNodeName();
  }

  protected static String emptyToNull(String pStr) {
    return pStr == null || pStr.isEmpty() ? null : pStr;
  }

  protected static String intern(String pStr) {
    return pStr != null ? pStr.intern() : null;
  }

  @Override
  public short getType() {
    return fType;
  }

  @Override
  public String getValue() {
    return fValue;
  }

  @Override
  public String getNs() {
    return fNs;
  }

  @Override
  public String getLName() {
    return fLName;
  }

  @Override
  public String getQName() {
    return fQName;
  }

  @Override
  public String getAttrValue(String pNs, String pLName) {
    // Only elements have an attribute array, so every other kind answers null.
    if (fAttributes == null)
      return null;
    // Linear scan on local name and namespace; a null pNs matches only attributes with no
    // namespace.
    for (IDiffNode vAtt : fAttributes)
      if (sameName(vAtt.getLName(), pLName) && sameName(vAtt.getNs(), pNs))
        return vAtt.getValue();
    return null;
  }

  /** Les noms sont interned, mais l'appelant peut passer une chaine qui ne l'est pas. */
  protected static boolean sameName(String pA, String pB) {
    // == covers two nulls and interned strings; equals covers a non-interned string passed by the
    // caller.
    return pA == pB || (pA != null && pA.equals(pB));
  }

  @Override
  public IDiffNode[] getAttributes() {
    return fAttributes;
  }

  @Override
  public IDiffNode[] getChildren() {
    return fChildren;
  }

  @Override
  public IDiffNode getParent() {
    return fParent;
  }

  @Override
  public IDiffNode getNextSibling() {
    return fNextSibling;
  }

  @Override
  public IDiffAnalyzer getAnalyzer(IDiffContext.IDiffContextInternal pContext) {
    // Cached once found; a null result from findAnalyzer leaves the field null, so the lookup runs
    // again on the next call.
    if (fAnalyzer == null)
      fAnalyzer = pContext.findAnalyzer(this);
    return fAnalyzer;
  }

  @Override
  public void setAnalyzer(IDiffAnalyzer pAnalyzer) {
    fAnalyzer = pAnalyzer;
  }

  @Override
  public Object getData(String pKey) {
    return fData != null ? fData.get(pKey) : null;
  }

  @Override
  public void setData(String pKey, Object pData) {
    // Created with a small capacity on the first write; a stored null value reads back the same as
    // a missing key.
    if (fData == null)
      fData = new HashMap<>(4);
    fData.put(pKey, pData);
  }

  @Override
  public int getTotalScore(IDiffContext.IDiffContextInternal pContext) {
    // Computed once; later calls return the cached value and ignore the context they are given.
    if (!fTotalScoreComputed) {
      fTotalScore = getTotalScoreCalculator(pContext).computeTotalScore(this, pContext);
      fTotalScoreComputed = true;
    }
    return fTotalScore;
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator(IDiffContext.IDiffContextInternal pContext) {
    // Goes through getAnalyzer, so this may trigger the analyzer lookup.
    return getAnalyzer(pContext).getTotalScoreCalculator();
  }

  @Override
  public void toXml(ISerializerHandler pHandler, SaxAttributes pBufferAtts) throws Exception {
    switch (fType) {
      case Node.ELEMENT_NODE:
        // The buffer is shared with the whole subtree and each child element resets it, so this
        // element's attributes must be collected and passed to startElement before its children
        // are written.
        pBufferAtts.reset();
        for (IDiffNode vAtt : fAttributes)
          vAtt.toXml(pHandler, pBufferAtts);
        pHandler.startElement(fNs, fLName, fQName, pBufferAtts);
        for (IDiffNode vCh : fChildren)
          vCh.toXml(pHandler, pBufferAtts);
        pHandler.endElement(fNs, fLName, fQName);
        break;
      case Node.ATTRIBUTE_NODE:
        // SAX expects "" rather than null for an attribute without a namespace.
        pBufferAtts.addAttribute(fNs != null ? fNs : "", fLName, fQName, "CDATA", fValue);
        break;
      case Node.TEXT_NODE:
        pHandler.characters(fValue);
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        pHandler.processingInstruction(fQName, fValue);
        break;
      case Node.COMMENT_NODE:
        pHandler.comment(fValue);
        break;
      // A document writes only its children; no start or end document events are sent.
      case Node.DOCUMENT_NODE:
        for (IDiffNode vCh : fChildren)
          vCh.toXml(pHandler, pBufferAtts);
        break;
    }
  }

  /** Le XML du noeud : la valeur pour un texte, qname="valeur" pour un attribut. */
  @Override
  public String toString() {
    switch (fType) {
      case Node.TEXT_NODE:
        // Text is returned raw and unescaped; an attribute is formatted by hand because it cannot
        // be serialized outside an element.
        return fValue;
      case Node.ATTRIBUTE_NODE:
        return fQName + "=\"" + escapeAttValue(fValue) + '"';
      default:
        try {
          StringWriter vWriter = new StringWriter();
          // toString cannot throw checked exceptions, so serializer failures are wrapped in a
          // RuntimeException.
          toXml(new XmlStreamSerializer(vWriter), new SaxAttributes());
          return vWriter.toString();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    }
  }

  protected static String escapeAttValue(String pValue) {
    // Besides the markup characters, tab, newline and carriage return become character references,
    // so attribute-value normalization does not turn them into spaces on reparse; a"b followed by
    // a newline gives a&quot;b&#10;.
    StringBuilder vBuf = new StringBuilder(pValue.length() + 8);
    for (int i = 0; i < pValue.length(); i++) {
      char vChar = pValue.charAt(i);
      switch (vChar) {
        case '&':
          vBuf.append("&amp;");
          break;
        case '<':
          vBuf.append("&lt;");
          break;
        case '>':
          vBuf.append("&gt;");
          break;
        case '"':
          vBuf.append("&quot;");
          break;
        case '\t':
          vBuf.append("&#9;");
          break;
        case '\n':
          vBuf.append("&#10;");
          break;
        case '\r':
          vBuf.append("&#13;");
          break;
        default:
          vBuf.append(vChar);
      }
    }
    return vBuf.toString();
  }
}

package eu.velvevo.diff.bcd.config;

import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;

import org.xml.sax.Attributes;

/**
 * Matcher fourni par l'appelant, nommé par l'attribut customMatcher du diffConfig.
 */
public interface IDiffCustomAnalyzerMatcher {

  /**
   * True when this matcher's analyzer applies to pNode.
   */
  boolean isMatch(IDiffNode pNode);

  void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception;
}

package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.xml.utils.SaxNsResolver;

import org.xml.sax.Attributes;

/**
 * Un analyzer qui se configure depuis son élément du diffConfig.
 */
public interface IDiffAnalyzerInitFromXml {

  /**
   * @return null, ou le handler qui lit les éléments enfants.
   */
  IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception;
}

package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.engine.DiffSchema.IAnalyzerMatcher;

/**
 * Groupe de matchers d'un schéma : ses enfants sont alignés selon le type du groupe.
 */
public interface ISchemaContainer {

  /**
   * The schema itself reports sequence, and groups report the type they were created with.
   */
  public static enum EContainerType {
    bag, sequence, alternative
  }

  void addAnalyzerMatcher(short pNodeType, boolean pChildOnly, IAnalyzerMatcher pMatcher);

  ISchemaContainer addContainer(EContainerType pType);

  EContainerType getContainerType();
}

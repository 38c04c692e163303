package eu.velvevo.diff.tree.api;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

/**
 * Un noeud d'un arbre comparé (base ou candidat).
 * <p>
 * Les noms (ns, lname, qname) sont "interned" : ils se comparent avec ==. L'absence de namespace est null.
 */
public interface IDiffNode {

  /** Type DOM du noeud : 1 element, 2 attribut, 3 texte, 7 PI, 8 commentaire, 9 document. */
  short getType();

  /** Texte, commentaire, donnée de PI ou valeur d'attribut ; null pour un element ou un document. */
  String getValue();

  /**
   * This is null, never "", when there is no namespace, so it can be compared with ==.
   */
  String getNs();

  String getLName();

  String getQName();

  /** Valeur de l'attribut de ce noeud, null s'il n'existe pas. */
  String getAttrValue(String pNs, String pLName);

  /** Les attributs : jamais null pour un element, null pour les autres noeuds. */
  IDiffNode[] getAttributes();

  /** Les enfants : jamais null (vide pour une feuille). */
  IDiffNode[] getChildren();

  /** Le parent ; celui d'un attribut est son element. */
  IDiffNode getParent();

  /**
   * Null for the last child.
   */
  IDiffNode getNextSibling();

  /** L'analyzer du noeud, cherché une seule fois via le contexte puis conservé. */
  IDiffAnalyzer getAnalyzer(IDiffContext.IDiffContextInternal pContext);

  /**
   * Replaces the analyzer that getAnalyzer would otherwise look up and keep.
   */
  void setAnalyzer(IDiffAnalyzer pAnalyzer);

  /**
   * Free per-node storage; returns null for a key never set.
   */
  Object getData(String pKey);

  void setData(String pKey, Object pData);

  /** Le score total du noeud, calculé une seule fois puis conservé. */
  int getTotalScore(IDiffContext.IDiffContextInternal pContext);

  IDiffScoreCalculator getTotalScoreCalculator(IDiffContext.IDiffContextInternal pContext);

  /** Ecrit le noeud ; un attribut s'ajoute au buffer d'attributs. */
  void toXml(ISerializerHandler pHandler, SaxAttributes pBufferAtts) throws Exception;
}

package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.impl.DiffNode;

import org.w3c.dom.Node;

/**
 * Compare un arbre de base (B) et un arbre candidat (C) avec les analyzers du schéma de contexte.
 * <p>
 * Le schéma est rempli par l'appelant, typiquement par un {@link eu.velvevo.diff.bcd.config.DiffConfigSaxHandler}.
 */
public class DiffEngine {

  protected DiffSchema fAnalyzerFinder;

  public void setAnalyzerFinder(DiffSchema pAnalyzerFinder) {
    fAnalyzerFinder = pAnalyzerFinder;
  }

  /**
   * Calcule les différences qui transforment pBase en pCandidate.
   *
   * @param pBase
   *          Document ou élément DOM (namespace aware) de base
   * @param pCandidate
   *          Document ou élément DOM (namespace aware) candidat
   * @return Le contexte, avec ses différences.
   */
  public IDiffContext computeDifferences(Node pBase, Node pCandidate) {
    DiffContext vContext = new DiffContext(fAnalyzerFinder);
    DiffNode vBRoot = DiffNode.build(pBase);
    DiffNode vCRoot = DiffNode.build(pCandidate);
    // Every node of both trees gets initNode before any similitude is computed.
    initNodes(vBRoot, vContext);
    initNodes(vCRoot, vContext);
    IDiffAnalyzer vAn = vBRoot.getAnalyzer(vContext);
    IDiffSimilResult vResult = IDiffSimilResult.ABORTED;
    // If the roots cannot be compared or the computation aborts, the whole base is replaced by the
    // whole candidate.
    if (vAn.isSimilComputable(vBRoot, vCRoot, vContext))
      vResult = vAn.computeSimilitude(vBRoot, vCRoot, vContext, null);
    if (vResult == IDiffSimilResult.ABORTED)
      vResult = new AddRemoveNodes(vBRoot, vCRoot).autoComputeScores(vContext);
    // Differences are appended to the context's list, which the caller reads from the returned
    // context.
    vResult.buildDifferences(vContext.getDifferences(), vContext);
    return vContext;
  }

  /** Initialise le noeud puis ses attributs et ses enfants, dans l'ordre du document. */
  protected void initNodes(IDiffNode pNode, DiffContext pContext) {
    pNode.getAnalyzer(pContext).initNode(pNode, pContext);
    IDiffNode[] vAtts = pNode.getAttributes();
    // A null attribute array means there are no attributes. Attributes are not recursed into, and
    // only their own analyzer is initialized.
    if (vAtts != null)
      for (IDiffNode vAtt : vAtts)
        vAtt.getAnalyzer(pContext).initNode(vAtt, pContext);
    for (IDiffNode vChild : pNode.getChildren())
      initNodes(vChild, pContext);
  }
}

package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.bcd.engine.ISchemaContainer;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Compare deux éléments de même nom : leurs attributs appariés par nom, puis leurs enfants alignés par groupe (le conteneur du schéma qui les
 * reconnait : bag, séquence ou alternative ; une séquence par défaut).
 * <p>
 * L'analyzer est aussi son propre calculateur de score total : score du noeud + scores des attributs + scores des enfants.
 */
public class EltHomonymAnalyzer implements IDiffAnalyzer.IDiffAnalyzerParentable, IDiffAnalyzerInitFromXml, IDiffScoreCalculator {

  /**
   * This shared empty array is returned for nodes without attributes, so callers can loop without
   * null checks.
   */
  protected static final IDiffNode[] NO_NODES = new IDiffNode[0];

  /** Poids (en points) de l'élément. */
  protected int fNodeScore = 512;

  protected IDiffSchema fSchema;

  /** Un pas de l'alignement des enfants : un couple, un enfant de B seul (fC < 0) ou un enfant de C seul (fB < 0). */
  protected static class ChildStep {
    protected int fB;
    protected int fC;
    protected IDiffSimilResult fResult;
    /**
     * appendSimilChildren sets this sort key: odd for steps with a B child, even for lone C
     * children.
     */
    protected int fKey;

    protected ChildStep(int pB, int pC, IDiffSimilResult pResult) {
      fB = pB;
      fC = pC;
      fResult = pResult;
    }
  }

  /** Les indices des enfants de B et de C d'un groupe. */
  protected static class ChildGroup {
    protected List<Integer> fB = new ArrayList<>();
    protected List<Integer> fC = new ArrayList<>();
  }

  public EltHomonymAnalyzer() {
    this(512);
  }

  public EltHomonymAnalyzer(int pNodeScore) {
    fNodeScore = pNodeScore;
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Type, namespace and local name must match, and the candidate must use this same instance as
    // its score calculator.
    return pCandidate.getType() == getNodeType() && pCandidate.getNs() == pBase.getNs() && pCandidate.getLName() == pBase.getLName()
        && pCandidate.getTotalScoreCalculator(pContext) == getTotalScoreCalculator();
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    EltSimilResult vResult = createSimilResultElement(pBase, pCandidate, pContext);
    // The names match, so both node weights count as equivalent, which is 1024 points with the
    // default 512.
    vResult.addEquivalencesScore(2 * fNodeScore);
    // Attributs appariés par namespace et nom local.
    IDiffNode[] vBAtts = attributes(pBase);
    IDiffNode[] vCAtts = attributes(pCandidate);
    boolean[] vCPaired = new boolean[vCAtts.length];
    for (IDiffNode vBAtt : vBAtts) {
      int j = 0;
      while (j < vCAtts.length && (vCAtts[j].getNs() != vBAtt.getNs() || vCAtts[j].getLName() != vBAtt.getLName()))
        j++;
      IDiffSimilResult vRes = null;
      if (j < vCAtts.length) {
        // This is marked before the comparison, so a same-name attribute that cannot be compared
        // is added below and not again in the final loop.
        vCPaired[j] = true;
        // No previous best is passed, so no bound cuts the attribute comparison short.
        vRes = computePair(vBAtt, vCAtts[j], pContext, null);
      }
      if (vRes != null) {
        vResult.addAttrResult(vRes);
      } else {
        vResult.addAttrAlone((IDiffBNode) vBAtt, null, pContext);
        if (j < vCAtts.length)
          vResult.addAttrAlone(null, (IDiffCNode) vCAtts[j], pContext);
      }
    }
    for (int j = 0; j < vCAtts.length; j++)
      if (!vCPaired[j])
        vResult.addAttrAlone(null, (IDiffCNode) vCAtts[j], pContext);
    if (!appendSimilChildren(pBase, pCandidate, vResult, pContext, pPreviousBestResult))
      return IDiffSimilResult.ABORTED;
    assert DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext);
    return vResult;
  }

  protected EltSimilResult createSimilResultElement(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return new EltSimilResult(pCandidate, pBase, 0, attributes(pBase).length + attributes(pCandidate).length);
  }

  /**
   * Aligne les enfants de chaque groupe et enregistre les couples, suppressions et ajouts dans le résultat, dans l'ordre de B.
   *
   * @return false dès que le résultat ne peut plus battre pPreviousBestResult.
   */
  protected boolean appendSimilChildren(IDiffBNode pBase, IDiffCNode pCandidate, EltSimilResult pResult, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // This is checked first, so a result already lost on the attributes skips the child alignment.
    if (pContext.getSimilComparator().isAlreadyWorst(pResult, pPreviousBestResult))
      return false;
    IDiffNode[] vBChildren = pBase.getChildren();
    IDiffNode[] vCChildren = pCandidate.getChildren();
    // Groups keep the order they are first seen in, with B children first, and the null key is the
    // default group.
    Map<ISchemaContainer, ChildGroup> vGroups = new LinkedHashMap<>();
    for (int i = 0; i < vBChildren.length; i++)
      vGroups.computeIfAbsent(getGroup(vBChildren[i]), k -> new ChildGroup()).fB.add(i);
    for (int j = 0; j < vCChildren.length; j++)
      vGroups.computeIfAbsent(getGroup(vCChildren[j]), k -> new ChildGroup()).fC.add(j);
    List<ChildStep> vSteps = new ArrayList<>();
    for (Map.Entry<ISchemaContainer, ChildGroup> vGroup : vGroups.entrySet()) {
      ISchemaContainer.EContainerType vType = vGroup.getKey() != null ? vGroup.getKey().getContainerType() : ISchemaContainer.EContainerType.sequence;
      if (vType == ISchemaContainer.EContainerType.bag)
        alignBag(vBChildren, vGroup.getValue(), vCChildren, pContext, vSteps);
      else
        alignSequence(vBChildren, vGroup.getValue(), vCChildren, vType == ISchemaContainer.EContainerType.alternative, pContext, vSteps);
    }
    // Ordre de B : un enfant de C seul s'insère après le dernier enfant de B apparié avant lui.
    for (ChildStep vStep : vSteps) {
      if (vStep.fB >= 0) {
        // For example, a pair with B child 1 gets key 3, and a lone C child after it gets 2 * 2 =
        // 4, which sorts between B child 1 (3) and B child 2 (5).
        vStep.fKey = 2 * vStep.fB + 1;
      } else {
        int vOffset = 0;
        for (ChildStep vPair : vSteps)
          if (vPair.fB >= 0 && vPair.fC >= 0 && vPair.fC < vStep.fC)
            vOffset = Math.max(vOffset, vPair.fB + 1);
        vStep.fKey = 2 * vOffset;
      }
    }
    // List.sort is stable, so lone C children with the same key keep their group and alignment
    // order.
    vSteps.sort((s1, s2) -> Integer.compare(s1.fKey, s2.fKey));
    for (ChildStep vStep : vSteps) {
      // Replacements have both indices set, so they are added as child results.
      if (vStep.fC < 0)
        pResult.addRemovedChild((IDiffBNode) vBChildren[vStep.fB], pContext);
      else if (vStep.fB < 0)
        pResult.addAddedChild((IDiffCNode) vCChildren[vStep.fC], vStep.fKey / 2, pContext);
      else
        pResult.addChildResult(vStep.fResult);
    }
    return !pContext.getSimilComparator().isAlreadyWorst(pResult, pPreviousBestResult);
  }

  /** Le conteneur qui tient le matcher que le schéma trouve pour l'enfant ; null pour le groupe par défaut. */
  protected ISchemaContainer getGroup(IDiffNode pChild) {
    if (fSchema == null)
      return null;
    DiffSchema vSchema = (DiffSchema) fSchema;
    DiffSchema.IAnalyzerMatcher vMatcher = vSchema.findMatcher(pChild, true);
    if (vMatcher == null)
      return null;
    ISchemaContainer vContainer = vSchema.getContainer(vMatcher);
    // Children matched directly by the schema share the null default group with unmatched
    // children.
    return vContainer == vSchema ? null : vContainer;
  }

  /**
   * Alignement qui garde l'ordre et perd le moins de score (programmation dynamique). Un enfant seul perd son total, un couple son total moins
   * ses équivalences ; à égalité, le couple est gardé. Pour une alternative, un enfant de B supprimé et un enfant de C ajouté au même endroit
   * forment un remplacement.
   */
  protected void alignSequence(IDiffNode[] pBChildren, ChildGroup pGroup, IDiffNode[] pCChildren, boolean pReplace, IDiffContext.IDiffContextInternal pContext, List<ChildStep> pSteps) {
    int vN = pGroup.fB.size();
    int vM = pGroup.fC.size();
    // vCost[i][j] is the least lost score for aligning the first i B children with the first j C
    // children of the group.
    int[][] vCost = new int[vN + 1][vM + 1];
    IDiffSimilResult[][] vPairs = new IDiffSimilResult[vN][vM];
    for (int i = 0; i <= vN; i++) {
      for (int j = 0; j <= vM; j++) {
        if (i == 0 && j == 0)
          continue;
        int vBest = Integer.MAX_VALUE;
        if (i > 0)
          vBest = vCost[i - 1][j] + pBChildren[pGroup.fB.get(i - 1)].getTotalScore(pContext);
        if (j > 0)
          vBest = Math.min(vBest, vCost[i][j - 1] + pCChildren[pGroup.fC.get(j - 1)].getTotalScore(pContext));
        if (i > 0 && j > 0) {
          // Each pair is compared only once, without a bound, and kept for the backtrack.
          vPairs[i - 1][j - 1] = computePair(pBChildren[pGroup.fB.get(i - 1)], pCChildren[pGroup.fC.get(j - 1)], pContext, null);
          // For example, a pair that loses 876 beats removing and adding children whose totals are
          // 1000 and 900 (1900).
          if (vPairs[i - 1][j - 1] != null)
            vBest = Math.min(vBest, vCost[i - 1][j - 1] + lostScore(vPairs[i - 1][j - 1]));
        }
        vCost[i][j] = vBest;
      }
    }
    LinkedList<ChildStep> vPath = new LinkedList<>();
    // The backtrack starts from the corner, and on equal cost a pair wins, then a removal, then an
    // addition.
    for (int i = vN, j = vM; i > 0 || j > 0;) {
      if (i > 0 && j > 0 && vPairs[i - 1][j - 1] != null && vCost[i][j] == vCost[i - 1][j - 1] + lostScore(vPairs[i - 1][j - 1])) {
        // Arguments are evaluated left to right, so vPairs[i][j] reads the cell after both
        // decrements, which is the pair just taken.
        vPath.addFirst(new ChildStep(pGroup.fB.get(--i), pGroup.fC.get(--j), vPairs[i][j]));
      } else if (i > 0 && vCost[i][j] == vCost[i - 1][j] + pBChildren[pGroup.fB.get(i - 1)].getTotalScore(pContext)) {
        vPath.addFirst(new ChildStep(pGroup.fB.get(--i), -1, null));
      } else {
        // Here j > 0 always holds, because with j == 0 the removal test above succeeds.
        vPath.addFirst(new ChildStep(-1, pGroup.fC.get(--j), null));
      }
    }
    List<ChildStep> vRemoved = new ArrayList<>();
    List<ChildStep> vAdded = new ArrayList<>();
    // Only alternatives buffer removals and additions, and each kept step first flushes the buffer
    // as replacements.
    for (ChildStep vStep : vPath) {
      if (pReplace && vStep.fC < 0) {
        vRemoved.add(vStep);
      } else if (pReplace && vStep.fB < 0) {
        vAdded.add(vStep);
      } else {
        addReplaces(pBChildren, vRemoved, pCChildren, vAdded, pContext, pSteps);
        pSteps.add(vStep);
      }
    }
    addReplaces(pBChildren, vRemoved, pCChildren, vAdded, pContext, pSteps);
  }

  /** Les suppressions et ajouts d'un même endroit deviennent des remplacements, deux à deux. */
  protected void addReplaces(IDiffNode[] pBChildren, List<ChildStep> pRemoved, IDiffNode[] pCChildren, List<ChildStep> pAdded, IDiffContext.IDiffContextInternal pContext, List<ChildStep> pSteps) {
    // For example, removals b2 and b3 with addition c4 give c4 replacing b2, then b3 removed.
    for (int k = 0; k < Math.max(pRemoved.size(), pAdded.size()); k++) {
      if (k < pRemoved.size() && k < pAdded.size()) {
        int vB = pRemoved.get(k).fB;
        int vC = pAdded.get(k).fC;
        pSteps.add(new ChildStep(vB, vC, new AddRemoveNodes((IDiffBNode) pBChildren[vB], (IDiffCNode) pCChildren[vC]).autoComputeScores(pContext)));
      } else {
        pSteps.add(k < pRemoved.size() ? pRemoved.get(k) : pAdded.get(k));
      }
    }
    pRemoved.clear();
    pAdded.clear();
  }

  /**
   * Alignement sans ordre : chaque enfant de B prend à son tour le meilleur enfant de C encore libre, les moins bons étant abandonnés en cours
   * de calcul.
   */
  protected void alignBag(IDiffNode[] pBChildren, ChildGroup pGroup, IDiffNode[] pCChildren, IDiffContext.IDiffContextInternal pContext, List<ChildStep> pSteps) {
    boolean[] vCPaired = new boolean[pGroup.fC.size()];
    // This is greedy in B order: an earlier B child takes its best free C child first, so the
    // outcome depends on B order.
    for (int vB : pGroup.fB) {
      IDiffSimilResult vBest = null;
      int vBestJ = -1;
      for (int j = 0; j < vCPaired.length; j++) {
        if (vCPaired[j])
          continue;
        // The best result so far is passed as the bound, so weaker candidates may abort and come
        // back null.
        IDiffSimilResult vRes = computePair(pBChildren[vB], pCChildren[pGroup.fC.get(j)], pContext, vBest);
        // The comparison is strict, so on equal lost score the first free C child is kept.
        if (vRes != null && (vBest == null || lostScore(vRes) < lostScore(vBest))) {
          vBest = vRes;
          vBestJ = j;
        }
      }
      if (vBest != null) {
        vCPaired[vBestJ] = true;
        pSteps.add(new ChildStep(vB, pGroup.fC.get(vBestJ), vBest));
      } else {
        pSteps.add(new ChildStep(vB, -1, null));
      }
    }
    for (int j = 0; j < vCPaired.length; j++)
      if (!vCPaired[j])
        pSteps.add(new ChildStep(-1, pGroup.fC.get(j), null));
  }

  /** La similitude du couple par l'analyzer de B ; null s'il n'est pas calculable ou abandonné. */
  protected static IDiffSimilResult computePair(IDiffNode pBNode, IDiffNode pCNode, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    IDiffAnalyzer vAn = pBNode.getAnalyzer(pContext);
    if (!vAn.isSimilComputable((IDiffBNode) pBNode, (IDiffCNode) pCNode, pContext))
      return null;
    IDiffSimilResult vRes = vAn.computeSimilitude((IDiffBNode) pBNode, (IDiffCNode) pCNode, pContext, pPreviousBestResult);
    // An aborted result becomes null, so callers treat it like a pair that cannot be compared.
    return vRes != IDiffSimilResult.ABORTED ? vRes : null;
  }

  /** Le score perdu : tout sauf les équivalences. */
  protected static int lostScore(IDiffSimilResult pResult) {
    // For example, a result totaling 1900 with 1024 equivalent points loses 876.
    return pResult.getTotalScore() - pResult.getEquivalencesScore();
  }

  protected static IDiffNode[] attributes(IDiffNode pNode) {
    IDiffNode[] vAtts = pNode.getAttributes();
    return vAtts != null ? vAtts : NO_NODES;
  }

  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    int vScore = fNodeScore;
    for (IDiffNode vAtt : attributes(pNode))
      vScore += vAtt.getTotalScore(pContext);
    // Unlike attributes, children have no null guard, so getChildren must return an array.
    for (IDiffNode vChild : pNode.getChildren())
      vScore += vChild.getTotalScore(pContext);
    return vScore;
  }

  @Override
  public String getScoreCalculatorName() {
    return "EltHomonym"; //$NON-NLS-1$
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    return this;
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    // rien à faire
  }

  @Override
  public IDiffSchema getSchema() {
    return fSchema;
  }

  @Override
  public void setSchema(IDiffSchema pSchema) {
    fSchema = pSchema;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    String vVal = pAtts.getValue("nodeWeight"); //$NON-NLS-1$
    if (vVal != null)
      fNodeScore = Integer.parseInt(vVal);
    return null;
  }

  protected short getNodeType() {
    return Node.ELEMENT_NODE;
  }
}

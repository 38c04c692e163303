/*
 * Stateless analyzer for the texts of mixed content. It declares every pair uncomputable, so
 * EltHomonymAnalyzer.computePair returns null for it and texts are never paired, only removed or
 * added. It also gives each text node a total score of zero.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Analyzer des textes d'un contenu mixte : jamais comparés seuls, leur longueur est comptée par le {@link MixCtAnalyzer} englobant.
 */
public class MixCtInlineTxtAnalyzer implements IDiffAnalyzer, IDiffScoreCalculator {

   /**
    * One shared instance is enough because the class holds no state.
    */
   public static final MixCtInlineTxtAnalyzer SINGLETON = new MixCtInlineTxtAnalyzer();

   @Override
   public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
      // Because this is false, alignSequence and alignBag never keep a couple of two texts.
      return false;
   }

   @Override
   public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
      // Any call returns ABORTED, which callers recognize by identity.
      return IDiffSimilResult.ABORTED;
   }

   @Override
   public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
      // rien à faire
   }

   @Override
   public IDiffScoreCalculator getTotalScoreCalculator() {
      return this;
   }

   @Override
   public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
      return 0;
   }

   @Override
   public String getScoreCalculatorName() {
      return "MixCtInlineTxt"; //$NON-NLS-1$
   }
}

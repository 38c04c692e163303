package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltSimilResult;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Analyzer des éléments inline d'un contenu mixte : seuls l'élément et ses attributs sont comparés et comptés, son contenu l'est par le
 * {@link MixCtAnalyzer} englobant.
 */
public class MixCtInlineEltAnalyzer extends EltHomonymAnalyzer {

   /** Malus (en points) passé des équivalences aux changements quand la fin de l'élément a bougé. */
   protected int fMoveEndMalus = 64;

   public MixCtInlineEltAnalyzer() {
      super(128);
   }

   /**
    * Read by MixCtSimilResult when the end of an inline element has moved.
    */
   public int getMoveEndMalus() {
      return fMoveEndMalus;
   }

   @Override
   protected boolean appendSimilChildren(IDiffBNode pBase, IDiffCNode pCandidate, EltSimilResult pResult, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
      // Le contenu est parcouru par le MixCtAnalyzer englobant.
      return true;
   }

   @Override
   public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
      // Counts the element and each attribute's total but no children, because the enclosing
      // MixCtAnalyzer counts the content. With attributes totalling 5 and 7, the score is
      // fNodeScore plus 12.
      int vScore = fNodeScore;
      for (IDiffNode vAtt : pNode.getAttributes())
         vScore += vAtt.getTotalScore(pContext);
      return vScore;
   }
}

package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

/**
 * Résultat de similitude d'un contenu mixte, construit par les appels du parcours de {@link MixCtAnalyzer}.
 */
public interface IMixCtSimilResult extends IDiffSimilResult {

   /** Texte commun : pLen caractères depuis les offsets de B et de C. */
   void onSimilText(IDiffBNode pBText, int pBStartOffset, IDiffCNode pCText, int pCStartOffset, int pLen);

   /** Texte de C inséré au point d'insertion de B. */
   void onAddCText(IDiffCNode pCText, int pCStartOffset, int pCEndOffset, IDiffBNode pBInsertAnchor, int pBInsertOffset);

   /** Texte de B supprimé. */
   void onRemoveBText(IDiffBNode pBText, int pBStartOffset, int pBEndOffset);

   /** Noeud "extra" présent des deux cotés. */
   void onSimilExtraNode(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pSimilResult);

   /** Noeud "extra" de C ajouté. */
   void onAddCExtraNode(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext, IDiffBNode pBInsertAnchor, int pBInsertOffset);

   /** Noeud "extra" de B supprimé. */
   void onRemoveBExtraNode(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext);

   /** Début d'un élément inline présent des deux cotés. */
   void onStartSimilInlineElt(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pSimilResult);

   /** Début d'un élément inline de C ajouté. */
   void onStartAddCInlineElt(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext, IDiffBNode pBInsertAnchor, int pBInsertOffset);

   /** Début d'un élément inline de B supprimé. */
   void onStartRemoveBInlineElt(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext);

   /** Fin d'un élément inline de B. */
   void onEndBInlineElt(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext);

   /** Fin d'un élément inline de C. */
   void onEndCInlineElt(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext);

   /** L'élément inline de C associé à l'élément inline de B encore ouvert, null sinon. */
   IDiffCNode getBindingInlineCNode(IDiffBNode pBNode);
}

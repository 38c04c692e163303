package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltSimilResult;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffContext.IDiffContextInternal;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.bcd.scorecalculator.IFixedValueScore;
import eu.velvevo.diff.bcd.scorecalculator.ILengthRateScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.bcd.utils.StringDiff.Diff;
import eu.velvevo.diff.bcd.utils.StringDiff.Operation;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffMixCtViewer;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffNodeTreeWalker;
import eu.velvevo.diff.tree.api.IDiffScanner;
import eu.velvevo.diff.tree.impl.DiffMixCtViewer;
import eu.velvevo.diff.tree.impl.DiffNodeTreeWalker;
import eu.velvevo.xml.utils.SaxNsResolver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Implémentation d'un {@link IDiffAnalyzer} adapté aux contenus mixtes.
 * <p>
 * Calcul :
 * <ul>
 *    <li>la similitude de contenu de 2 noeuds comme étant une similitude de texte.</li>
 *    <li>le scoring des noeuds comme l'additions de scores élémentaires :
 *       <ul>
 *          <li>score du noeud.</li>
 *          <li>score de la valeur (score du texte <i>plein</i>).</li>
 *          <li>score des attributs</li>
 *          <li>score du texte brut : longueur x {@link #getLengthRate()} </li>
 *          <li>score des inlineElt</li>
 *       </ul>
 *    </li>
 * </ul>
 *
 */
public class MixCtAnalyzer extends EltHomonymAnalyzer implements ILengthRateScore, IFixedValueScore {

   public static final String KEY_INLINE_ELT = "inlineElt";

   protected static final MixCtInlineEltAnalyzer DEFAULT_INLINEELT_AN = new MixCtInlineEltAnalyzer();

   protected static final IDiffNodeFilter DEFAULT_TXTFILTER = new IDiffNodeFilter() {
      @Override
      public EFilterResult acceptNode(IDiffNode pNode) {
         // Text nodes are accepted as inline text, elements are skipped so their children are
         // still visited, and all other node types are rejected.
         if (pNode.getType() == Node.TEXT_NODE)
            return IDiffNodeFilter.EFilterResult.accept;
         if (pNode.getType() == Node.ELEMENT_NODE)
            return IDiffNodeFilter.EFilterResult.skip;
         return IDiffNodeFilter.EFilterResult.reject;
      }
   };

   protected static final Diff STRINGDIFF_EMPTY = new Diff(Operation.EQUAL, "");

   /**
    * Score multiplicatif par unité de longueur du texte "brut".
    * <p>
    * Par défaut, les contenus mixtes sont favorisés en association par-rapport à un changement de suppression+creation. Typiquement, s'il y a 3 modifs de 10
    * lettres en milieu de texte : On prefere associer que ces modifs modifs d'avoir 30 suppressions + 30 créations.
    */
   protected int fLengthRate;

   /**
    * Score rattaché à la valeur "brute" des noeuds.
    * <p>
    * Par défaut, on considère l'égalité de la valeur "brute" avant le parsing comme un matching pertinent. On associe donc par défaut des contenus mixtes qui
    * sont égaux des 2 cotés mais modifiés à l'intérieur par rapport à une formule qui détruirait d'un cote, et recréerait un contenu similaire de l'autre.
    */
   protected int fValueScore;

   /** Le filtre qui decide si un noeud est "inline" ou pas. */
   protected IDiffNodeFilter fInlineNodeFilter = DEFAULT_TXTFILTER;

   /** Un filtre qui decide si un "extra" node est montré ou non. Si non, il est ignoré. */
   protected IDiffNodeFilter fExtraNodeShownFilter = null;

   protected StringDiff fStringDiff = new StringDiff();

   /**
    * <code>true</code> si on veut passer l'algo de rapprochement de mot par mot et pas caracttere par caractere. <br>
    * Par défaut, on ne le fait pas (donc on considère tous les caractères comme individuellement significants).
    */
   protected boolean fWrapWord = false;

   protected IDiffNodeFilter fManagedNodeFilter = new IDiffNodeFilter() {

      @Override
      public EFilterResult acceptNode(IDiffNode pNode) {
         if ((MixCtAnalyzer.this.fInlineNodeFilter.acceptNode(pNode) == EFilterResult.reject))
            return EFilterResult.reject;
         return EFilterResult.accept;
      }

   };


   public MixCtAnalyzer() {
      // Defaults are an element score of 128, a value score of 512 and a length rate of 3 per
      // character.
      this(128, 512, 3);
   }

   public MixCtAnalyzer(int pElementScore, int pValueScore, int pLengthRateScore) {
      super(pElementScore);
      fLengthRate = pLengthRateScore;
      fValueScore = pValueScore;
   }

   public MixCtAnalyzer setInlineNodeFilter(IDiffNodeFilter pTxtNodeFilter) {
      fInlineNodeFilter = pTxtNodeFilter;
      return this;
   }

   public void setExtraNodeShownFilter(IDiffNodeFilter pExtraNodeShownFilter) {
      fExtraNodeShownFilter = pExtraNodeShownFilter;
   }

   public IDiffNodeFilter getTxtNodeFilter() {
      return fInlineNodeFilter;
   }

   public IDiffNodeFilter getExtraNodeShownFilter() {
      return fExtraNodeShownFilter;
   }

   public StringDiff getStringDiff() {
      return fStringDiff;
   }

   @Override
   public int getLengthRate() {
      return fLengthRate;
   }

   @Override
   public int getValueScore() {
      return fValueScore;
   }

   @Override
   public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
      // Children can only be matched when both nodes share the same analyzer instance; otherwise
      // similarity is not computed at all.
      if (pCandidate.getAnalyzer(pContext) == pBase.getAnalyzer(pContext))
         return true;
      else // Si on à pas le droit de matcher, alors pas de chance de matcher pour nos enfants : On s'abstient
         return false;
   }

   @Override
   public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
      // The managed filter only rejects what the inline filter rejects, so both text nodes and
      // inline elements are visited and their subtrees walked, while other nodes are pruned.
      IDiffNodeTreeWalker vWalker = new DiffNodeTreeWalker(pNode, fManagedNodeFilter);
      IDiffNode vNode;
      while ((vNode = vWalker.nextNode()) != null) {
         if (vNode.getType() == Node.TEXT_NODE) {
            vNode.setAnalyzer(MixCtInlineTxtAnalyzer.SINGLETON);
         } else {
            // The key object itself is stored as the marker, and isInlineElt compares by identity,
            // so any other value under this key does not mark a node as inline.
            vNode.setData(KEY_INLINE_ELT, KEY_INLINE_ELT);
            // Du moment que ce n'est pas sous-classé, ca ne peut pas etre le bon analyzer car sans spécificité : piéger et ajouter le par défaut.
            // le defaut est on re-compute le score unitaire de l'inline afin d'avoir un affichage avec les scores par noeuds propre
            if (!(vNode.getAnalyzer(pContext) instanceof MixCtInlineEltAnalyzer))
               vNode.setAnalyzer(DEFAULT_INLINEELT_AN);
         }
      }
      // appendSimilChildren reads this viewer back under the same key, so initNode must have run
      // on both base and candidate before similarity is computed.
      pNode.setData("MixedContentViewer", new DiffMixCtViewer(pNode, fInlineNodeFilter));
   }

   @Override
   public String getScoreCalculatorName() {
      return "MixedContent";
   }

   @Override
   public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
      int vAttsScore = 0;
      IDiffNode[] vAtts = pNode.getAttributes();
      if (vAtts != null)
         for (IDiffNode vCh : vAtts)
            vAttsScore += vCh.getTotalScore(pContext);

      // The walker has no filter so every descendant is visited; the inline filter decides below
      // how each one is scored.
      IDiffNodeTreeWalker vWalker = new DiffNodeTreeWalker(pNode, null);
      IDiffNode vNode = vWalker.nextNode();
      int vStringScore = 0;
      int vInlineEltScore = 0;
      int vOtherScore = 0;
      while (vNode != null)
         switch (fInlineNodeFilter.acceptNode(vNode)) {
            case accept:
               // Text length is later multiplied by the length rate, so 10 characters at the
               // default rate 3 give 30.
               vStringScore += vNode.getValue().length();
               vNode = vWalker.nextNode();
               break;
            case skip:
               vInlineEltScore += vNode.getTotalScore(pContext);
               vNode = vWalker.nextNode();
               break;
            case reject:
               vOtherScore += vNode.getTotalScore(pContext);
               vNode = vWalker.nextSiblingOrUncle();
         }
      return fNodeScore + fValueScore + vAttsScore + (vStringScore * getLengthRate()) + vInlineEltScore + vOtherScore;
   }


   @Override
   public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
      super.initFromXml(pAtts, pNsResolver);

      String vVal = pAtts.getValue("lengthInlineTextRate");
      if (vVal != null)
         fLengthRate = Integer.parseInt(vVal);
      vVal = pAtts.getValue("valueScore");
      if (vVal != null)
         fValueScore = Integer.parseInt(vVal);
      vVal = pAtts.getValue("useDiffDelta");
      if (vVal != null)
         fWrapWord = vVal.equals("word");

      // Configuring from XML always replaces the default filter with this one, so with no
      // inlineElt child elements no element is treated as inline and every element becomes an
      // extra node.
      final class InlineEltFilter implements IDiffNodeFilter {
         protected List<DiffSchema.IAnalyzerMatcher> fMatchers = new ArrayList();

         public EFilterResult acceptNode(IDiffNode pNode) {
            switch (pNode.getType()) {
               case Node.ELEMENT_NODE:
                  for (DiffSchema.IAnalyzerMatcher vMatcher : fMatchers)
                     if (vMatcher.isMatch(pNode))
                        return EFilterResult.skip;
                  break;
               case Node.TEXT_NODE:
                  return EFilterResult.accept;
            }
            return EFilterResult.reject;
         }
      }
      final InlineEltFilter vInlineEltFilter = new InlineEltFilter();
      setInlineNodeFilter(vInlineEltFilter);

      // Filtre des "extra" nodes montrés : un noeud est montré s'il correspond à l'un des matchers (un matcher absent correspond à tout).
      final class ExtraNodeShownFilter implements IDiffNodeFilter {
         protected List<DiffSchema.IAnalyzerMatcher> fMatchers = new ArrayList();

         public EFilterResult acceptNode(IDiffNode pNode) {
            for (DiffSchema.IAnalyzerMatcher vMatcher : fMatchers)
               if (vMatcher == null || vMatcher.isMatch(pNode))
                  return EFilterResult.accept;
            return EFilterResult.reject;
         }
      }

      return new FragmentSaxHandlerBase() {
         @Override
         protected boolean xStartElement(final String pUri, String pLocalName, final String pQName, final Attributes pAttributes) throws Exception {
            // Local names are compared by reference, which relies on the SAX parser handing
            // interned names.
            if (pLocalName == "inlineElt") {
               DiffSchema.IAnalyzerMatcher vMatcher = DiffConfigSaxHandler.parseAnalyzerMatcher(pAttributes, pNsResolver);
               // An inlineElt entry without matcher attributes falls back to a default matcher,
               // whereas an extraNodeShown entry keeps null, which its filter treats as matching
               // every node.
               vInlineEltFilter.fMatchers.add(vMatcher != null ? vMatcher : new DiffConfigSaxHandler.DefaultMatcher());
            } else if (pLocalName == "extraNodeShown") {
               DiffSchema.IAnalyzerMatcher vMatcher = DiffConfigSaxHandler.parseAnalyzerMatcher(pAttributes, pNsResolver);
               if (fExtraNodeShownFilter == null)
                  fExtraNodeShownFilter = new ExtraNodeShownFilter();
               ((ExtraNodeShownFilter) fExtraNodeShownFilter).fMatchers.add(vMatcher);
            }
            // Returning false lets every child element be handled by this same handler without
            // nesting a new one.
            return false;
         }
      };
   }

   @Override
   protected EltSimilResult createSimilResultElement(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
      // The result is sized for the attributes of both nodes together, so both getAttributes calls
      // must return non-null arrays here.
      return new MixCtSimilResult(pBase, pBase.getAttributes().length + pCandidate.getAttributes().length, this);
   }

   @SuppressWarnings("unchecked")
   @Override
   protected boolean appendSimilChildren(IDiffBNode pBase, IDiffCNode pCandidate, EltSimilResult pResult, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
      // On commence par compute la similitude du "texte plein" avec son facteur : c'est plus rapide et ca permet couper court rapidement : si c'est trop nul au
      // niveau de ta forme, c'est pas la peine de regarder les enfants.
      IMixCtSimilResult vResult = (IMixCtSimilResult) pResult;

      IDiffMixCtViewer vBViewer = (IDiffMixCtViewer) pBase.getData("MixedContentViewer");
      IDiffMixCtViewer vCViewer = (IDiffMixCtViewer) pCandidate.getData("MixedContentViewer");
      LinkedList<Diff> vDeltas = fStringDiff.diff_main(vBViewer.getStringView(), vCViewer.getStringView());
      fStringDiff.diff_cleanupSemantic(vDeltas);

      // Word wrapping is applied after the semantic cleanup, so the deltas passed on are word
      // aligned when the useDiffDelta attribute is "word".
      if (fWrapWord)
         vDeltas = fStringDiff.diff_wrapWord(vDeltas);

      // Textual Similitude Score
      int vLevMax = Math.max(vBViewer.getStringView().length(), vCViewer.getStringView().length()); // Max levenshtein
      if (vLevMax > 0) {
         int vLev = fStringDiff.diff_levenshtein(vDeltas); // levenshtein similitude
         int vLengthScore = vBViewer.getStringView().length() * getLengthRate(); // on mémorise la lengthRate de l'englobant.
         // The candidate's total score calculator is cast to ILengthRateScore and
         // IFixedValueScore, so the candidate node must be scored by a calculator implementing
         // both, which isSimilComputable ensures by requiring the same analyzer on both sides.
         vLengthScore += vCViewer.getStringView().length() * ((ILengthRateScore) pCandidate.getTotalScoreCalculator(pContext)).getLengthRate();
         vLengthScore += getValueScore();
         vLengthScore += ((IFixedValueScore) pCandidate.getTotalScoreCalculator(pContext)).getValueScore();
         // Changes are the share of the combined length score proportional to the Levenshtein
         // distance over the longer text. For example, texts of 10 and 8 chars at rate 3 with
         // value scores 512 each give 30+24+1024 = 1078; a distance of 2 gives 1078*2/10 = 215
         // changes and 863 equivalences.
         int vChanges = (vLengthScore * vLev) / vLevMax;
         pResult.addChangesScore(vChanges); // + score par modification
         pResult.addEquivalencesScore(vLengthScore - vChanges); // + score par équivalence
         // The text score alone is already enough to lose against the previous best result, so
         // walking the inline children would only cost time without changing the outcome.
         if (pContext.getSimilComparator().isAlreadyWorst(pResult, pPreviousBestResult)) // si pas de similitude granddeur nature, on sort au plus vite : ca ne
            // vaut pas le coup d'aller inspecter les sous-element.
            return false;
      } else {
         // si textes tous les deux nuls : on bénéficie de la valeur stop.
         pResult.addEquivalencesScore(getValueScore() + ((IFixedValueScore) pCandidate.getTotalScoreCalculator(pContext)).getValueScore()); // On tient compte de la ValueScore en +
      }

      // The string deltas must be produced from the same viewers the walker scans, because each
      // delta character is asserted against the scanner's current character.
      return new MixCtSimilWalker(vBViewer, vCViewer, vDeltas, vResult, pContext, pPreviousBestResult).appendSimilChildren();
   }

   protected class MixCtSimilWalker {

      protected IDiffMixCtViewer<IDiffBNode> fBRoot;
      protected IDiffMixCtViewer<IDiffCNode> fCRoot;
      protected LinkedList<Diff> fStringDeltas;
      protected IMixCtSimilResult fResult;
      protected IDiffContextInternal fContext;
      protected IDiffSimilResult fPreviousBestResult;

      protected IDiffScanner<IDiffBNode> fBScanner;
      protected IDiffScanner<IDiffCNode> fCScanner;

      public MixCtSimilWalker(IDiffMixCtViewer<IDiffBNode> pBRoot, IDiffMixCtViewer<IDiffCNode> pCRoot, LinkedList<Diff> pStringDeltas, IMixCtSimilResult pResult, IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
         fBRoot = pBRoot;
         fCRoot = pCRoot;
         fStringDeltas = pStringDeltas;
         fResult = pResult;
         fContext = pContext;
         fPreviousBestResult = pPreviousBestResult;

         // Each scanner is advanced once so that its first mark is current before any delta is
         // processed.
         fBScanner = fBRoot.createScanner();
         fBScanner.nextMark(); // On initialise le scanner
         fCScanner = fCRoot.createScanner();
         fCScanner.nextMark(); // On initialise le scanner
      }

      protected boolean appendSimilChildren() {
         // On parcourt les delta string diff et on itere sur les noeuds (textes et inlineElt).
         for (Diff vDelta : fStringDeltas) {
            switch (vDelta.operation) {
               case DELETE:
                  if (!evalSimilDeleteString(vDelta))
                     return false;
                  break;
               case INSERT:
                  if (!evalSimilInsertString(vDelta))
                     return false;
                  break;
               case EQUAL:
                  if (!evalSimilEqualString(vDelta))
                     return false;
                  break;
            }
            // The comparator is checked after every delta so a hopeless candidate stops as early
            // as possible.
            if (fContext.getSimilComparator().isAlreadyWorst(fResult, fPreviousBestResult))
               return false;
         }

         // On termine par finir les derniers null-nodes eatés.
         if (!eatBCNodesUntilChar())
            return false;

         if (fContext.getSimilComparator().isAlreadyWorst(fResult, fPreviousBestResult))
            return false;
         else
            return true;
      }

      /**
       * Both scanners advance in lockstep over an equal run; each time either one leaves character
       * marks mid-run, the text so far is reported as similar and the nodes in between are
       * consumed before restarting the run.
       */
      protected boolean evalSimilEqualString(Diff pStringDiff) {
         if (!eatBCNodesUntilChar())
            return false;
         int vCStartOffset = fCScanner.getCurrentMarkCharOffset();
         int vBStartOffset = fBScanner.getCurrentMarkCharOffset();
         int vLast = pStringDiff.text.length() - 1;
         // On parcourt le delta des chaines et l'on parcourt en même temps les scanners.
         for (int i = 0; i <= vLast; i++) {
            assert pStringDiff.text.charAt(i) == fBScanner.getCurrentMarkChar();
            assert pStringDiff.text.charAt(i) == fCScanner.getCurrentMarkChar();
            fBScanner.nextMark();
            fCScanner.nextMark();
            if ((fBScanner.getCurrentMark() != IDiffScanner.MarkType.character) || (fCScanner.getCurrentMark() != IDiffScanner.MarkType.character)) {
               // Si pas les 2 en chars, c'est fini. On envoi à résultat !
               if (i == vLast) // Il ne faut pas le tester au milieu non plus. A cause des inlineElt, on a donc parfois "juste après" du true
                  break;
               fResult.onSimilText(fBScanner.getCurrentMarkNode(), vBStartOffset, fCScanner.getCurrentMarkNode(), vCStartOffset,
                     fCScanner.getCurrentMarkCharOffset() - vCStartOffset);
               if (!eatBCNodesUntilChar())
                  return false;
               vBStartOffset = fBScanner.getCurrentMarkCharOffset();
               vCStartOffset = fCScanner.getCurrentMarkCharOffset();
            }
         }
         // The tail of the run that did not end on a node boundary is reported here; an empty tail
         // reports nothing.
         if (vCStartOffset < fCScanner.getCurrentMarkCharOffset()) // On traite la fin pas traitée.
            fResult.onSimilText(fBScanner.getCurrentMarkNode(), vBStartOffset, fCScanner.getCurrentMarkNode(), vCStartOffset, fCScanner.getCurrentMarkCharOffset() - vCStartOffset);
         return true;
      }

      protected boolean evalSimilInsertString(Diff pStringDiff) {
         // Inserted text and nodes are all anchored at the current base position, which does not
         // move during an insertion.
         IDiffBNode vBInsertAnchor = fBScanner.getCurrentMarkNode(); // le B anchor ne bouge pas et l'on met tous les noeuds en insertion là, c'est plus
         // simple.
         int vBInsertOffset = fBScanner.getCurrentMarkCharOffset();
         if (!eatCNodesUntilChar())
            return false;
         int vCStartOffset = fCScanner.getCurrentMarkCharOffset();
         int vLast = pStringDiff.text.length() - 1;
         // On parcourt le delta des chaines et l'on parcourt en même temps les scanners.
         for (int i = 0; i <= vLast; i++) {
            assert pStringDiff.text.charAt(i) == fCScanner.getCurrentMarkChar();
            if (fCScanner.nextMark() != IDiffScanner.MarkType.character) {
               // Si pas les 2 en chars, c'est fini. On envoi à résultat !
               if (i == vLast)
                  break;
               fResult.onAddCText(fCScanner.getCurrentMarkNode(), vCStartOffset, fCScanner.getCurrentMarkCharOffset(), vBInsertAnchor, vBInsertOffset);
               if (!eatCNodesUntilChar())
                  return false;
               vCStartOffset = fCScanner.getCurrentMarkCharOffset();
            }
         }
         if (vCStartOffset < fCScanner.getCurrentMarkCharOffset()) // On traite la fin pas traitée.
            fResult.onAddCText(fCScanner.getCurrentMarkNode(), vCStartOffset, fCScanner.getCurrentMarkCharOffset(), vBInsertAnchor, vBInsertOffset);
         return true;
      }

      /**
       * Deletion mirrors insertion: only the base scanner moves, and text is reported per text
       * node crossed.
       */
      protected boolean evalSimilDeleteString(Diff pStringDiff) {
         if (!eatBNodesUntilChar())
            return false;
         int vBStartOffset = fBScanner.getCurrentMarkCharOffset();
         int vLast = pStringDiff.text.length() - 1;
         // On parcourt le delta des chaines et l'on parcourt en même temps les scanners.
         for (int i = 0; i <= vLast; i++) {
            assert pStringDiff.text.charAt(i) == fBScanner.getCurrentMarkChar();
            if (fBScanner.nextMark() != IDiffScanner.MarkType.character) {
               // Si pas les 2 en chars, c'est fini. On envoi à résultat !
               if (i == vLast)
                  break;
               fResult.onRemoveBText(fBScanner.getCurrentMarkNode(), vBStartOffset, fBScanner.getCurrentMarkCharOffset());
               if (!eatBNodesUntilChar())
                  return false;
               vBStartOffset = fBScanner.getCurrentMarkCharOffset();
            }
         }
         if (vBStartOffset < fBScanner.getCurrentMarkCharOffset()) // On traite la fin pas traitée.
            fResult.onRemoveBText(fBScanner.getCurrentMarkNode(), vBStartOffset, fBScanner.getCurrentMarkCharOffset());
         return true;
      }

      /**
       * Only a perfect match lets a base and candidate element be paired while deleting; otherwise
       * the base element is recorded as removed and the candidate scanner stays put.
       */
      protected boolean eatBNodesUntilChar() {
         skipStartAndEndTxtNode(fBScanner);
         skipStartAndEndTxtNode(fCScanner);
         for (;;) {
            switch (fBScanner.getCurrentMark()) {
               case startNode:
                  // On a un élément : on compare ou pas et l'on bifurque si nécessaire.
                  final IDiffBNode vBElt = fBScanner.getCurrentMarkNode();
                  final IDiffCNode vCElt = fCScanner.getCurrentMarkNode();
                  if ((fCScanner.getCurrentMark() == IDiffScanner.MarkType.startNode) && (vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCElt, fContext))) {
                     // Gotcha, on a un candidat visiblement proche
                     final IDiffSimilResult vRes = vBElt.getAnalyzer(fContext).computeSimilitude(vBElt, vCElt, fContext, null);
                     if (DiffUtils.isPerfectMatch(vRes)) {
                        if (isInlineElt(vBElt))
                           fResult.onStartSimilInlineElt(vBElt, vCElt, vRes);
                        else {
                           fResult.onSimilExtraNode(vBElt, vCElt, vRes);
                           fBScanner.goToEndNode();
                           fCScanner.goToEndNode();
                        }
                        // Hop on saute
                        fBScanner.nextMark();
                        skipStartAndEndTxtNode(fBScanner);
                        fCScanner.nextMark();
                        skipStartAndEndTxtNode(fCScanner);
                        continue;
                     }
                  }
                  // si l'on arrive ici, cela signifie que comparaison impossible ou non égal : On note l'effacement et l'on decale.
                  if (isInlineElt(fBScanner.getCurrentMarkNode())) {
                     fResult.onStartRemoveBInlineElt(vBElt, fContext);
                  } else {
                     fResult.onRemoveBExtraNode(vBElt, fContext);
                     fBScanner.goToEndNode();
                  }
                  break;
               case endNode:
                  // When the candidate is standing on the end of the element bound to this base
                  // inline element, both ends are closed together so the two scanners stay
                  // balanced.
                  if (fResult.getBindingInlineCNode(fBScanner.getCurrentMarkNode()) == fCScanner.getCurrentMarkNode()) {
                     fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                     fCScanner.nextMark();
                  }
                  fResult.onEndBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
                  break;
               case character:
                  return true;
               case root:
                  // Reaching the root means the string view had more characters than the base
                  // nodes, so the deltas and scanners disagree.
                  throw new ScException("BScanner prematuraly ends !"); //$NON-NLS-1$
            }
            fBScanner.nextMark(); // On réitere que si l'on à pas sauté.
            skipStartAndEndTxtNode(fBScanner);
         }
      }

      /**
       * Mirror of eatBNodesUntilChar for insertions: unmatched candidate elements are recorded as
       * added at the current base offset and only the candidate scanner moves.
       */
      protected boolean eatCNodesUntilChar() {
         skipStartAndEndTxtNode(fBScanner);
         skipStartAndEndTxtNode(fCScanner);
         for (;;) {
            switch (fCScanner.getCurrentMark()) {
               case startNode:
                  // On a un élément : on compare ou pas et l'on bifurque si nécessaire.
                  final IDiffBNode vBElt = fBScanner.getCurrentMarkNode();
                  final IDiffCNode vCElt = fCScanner.getCurrentMarkNode();
                  if ((fBScanner.getCurrentMark() == IDiffScanner.MarkType.startNode) && (vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCElt, fContext))) {
                     // Gotcha, on a un candidat visiblement proche
                     final IDiffSimilResult vRes = vBElt.getAnalyzer(fContext).computeSimilitude(vBElt, vCElt, fContext, null);
                     if (DiffUtils.isPerfectMatch(vRes)) {
                        if (isInlineElt(vBElt))
                           fResult.onStartSimilInlineElt(vBElt, vCElt, vRes);
                        else {
                           fResult.onSimilExtraNode(vBElt, vCElt, vRes);
                           fBScanner.goToEndNode();
                           fCScanner.goToEndNode();
                        }
                        // Hop on saute
                        fBScanner.nextMark();
                        skipStartAndEndTxtNode(fBScanner);
                        fCScanner.nextMark();
                        skipStartAndEndTxtNode(fCScanner);
                        continue;
                     }
                  }
                  // si l'on arrive ici, cela signifie que comparaison impossible ou non égal : On note l'ajout et l'on decale.
                  if (isInlineElt(fCScanner.getCurrentMarkNode())) {
                     fResult.onStartAddCInlineElt(fCScanner.getCurrentMarkNode(), fContext, vBElt, fBScanner.getCurrentMarkCharOffset());
                  } else {
                     fResult.onAddCExtraNode(fCScanner.getCurrentMarkNode(), fContext, vBElt, fBScanner.getCurrentMarkCharOffset());
                     fCScanner.goToEndNode();
                  }
                  break;
               case endNode:
                  if (fResult.getBindingInlineCNode(fBScanner.getCurrentMarkNode()) == fCScanner.getCurrentMarkNode()) {
                     fResult.onEndBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
                     fBScanner.nextMark();
                  }
                  fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                  break;
               case character:
                  return true;
               case root:
                  throw new ScException("CScanner prematuraly ends !"); //$NON-NLS-1$
            }
            fCScanner.nextMark(); // On réitere que si l'on à pas sauté.
            skipStartAndEndTxtNode(fCScanner); // On saute les txt nodes vides (si apparaissent comment inline elt)
         }
      }

      protected boolean eatBCNodesUntilChar() {
         skipStartAndEndTxtNode(fBScanner);
         skipStartAndEndTxtNode(fCScanner);
         for (;;) {
            switch (fBScanner.getCurrentMark()) {
               case startNode:
                  switch (fCScanner.getCurrentMark()) {
                     case startNode:
                        // On a deux éléments : on compare ou pas et l'on bifurque si nécessaire.
                        final IDiffBNode vBElt = fBScanner.getCurrentMarkNode();
                        final IDiffCNode vCElt = fCScanner.getCurrentMarkNode();
                        // Unlike the single-side variants, elements pairing here are recorded as
                        // similar even when the match is not perfect, since both sides sit at the
                        // same position.
                        if ((fCScanner.getCurrentMark() == IDiffScanner.MarkType.startNode) && (vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCElt, fContext))) {
                           // Gotcha, on a un candidat visiblement proche
                           final IDiffSimilResult vRes = vBElt.getAnalyzer(fContext).computeSimilitude(vBElt, vCElt, fContext, null);
                           if (isInlineElt(vBElt))
                              fResult.onStartSimilInlineElt(vBElt, vCElt, vRes);
                           else {
                              fResult.onSimilExtraNode(vBElt, vCElt, vRes);
                              fBScanner.goToEndNode();
                              fCScanner.goToEndNode();
                           }
                           // Hop on saute
                           fBScanner.nextMark();
                           skipStartAndEndTxtNode(fBScanner);
                           fCScanner.nextMark();
                           skipStartAndEndTxtNode(fCScanner);
                           break;
                        }
                        // si l'on arrive ici, cela signifie que comparaison impossible ou non égal : on note l'effacement et l'ajout et l'on decale les 2.
                        // La seule exception : si l'elt first sibling est compatible avec l'autre elt.
                        // Par exemple si j'ai deux paragraphes identiques n et [n+1] dans B, et que la CScanner est en n+1 c'est à cause de du shift.
                        // S'il n'y a pas de shift, c'est plus probablement parce que l'on a un nouveau para independant à détecter.

                        IDiffBNode vBNext = getNextElt(vBElt);
                        boolean vRemoveB = true;
                        boolean vAddC = true;
                        // If the next base element could match this candidate, the candidate is
                        // kept for it and only the base element is removed; the reverse check
                        // keeps the base element when the next candidate element suits it. When
                        // both would apply, the first wins.
                        if ((vBNext != null) && vBNext.getAnalyzer(fContext).isSimilComputable(vBNext, vCElt, fContext)) {
                           vAddC = false;
                        } else {
                           IDiffCNode vCNext = getNextElt(vCElt);
                           if ((vCNext != null) && vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCNext, fContext)) {
                              vRemoveB = false;
                           }
                        }

                        if (vRemoveB) {
                           if (isInlineElt(vBElt)) {
                              fResult.onStartRemoveBInlineElt(vBElt, fContext);
                           } else {
                              fResult.onRemoveBExtraNode(vBElt, fContext);
                              fBScanner.goToEndNode();
                           }
                           fBScanner.nextMark();
                           skipStartAndEndTxtNode(fBScanner);
                        }
                        if (vAddC) {
                           if (isInlineElt(vCElt)) {
                              fResult.onStartAddCInlineElt(vCElt, fContext, vBElt, fBScanner.getCurrentMarkCharOffset());
                           } else {
                              fResult.onAddCExtraNode(vCElt, fContext, vBElt, fBScanner.getCurrentMarkCharOffset());
                              fCScanner.goToEndNode();
                           }
                           fCScanner.nextMark();
                           skipStartAndEndTxtNode(fCScanner);
                        }
                        break;
                     // Case Character / Root
                     // Si contre char ou root.
                     case character:
                     case root:
                        if (isInlineElt(fBScanner.getCurrentMarkNode())) {
                           fResult.onStartRemoveBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
                        } else {
                           fResult.onRemoveBExtraNode(fBScanner.getCurrentMarkNode(), fContext);
                           fBScanner.goToEndNode();
                        }
                        fBScanner.nextMark();
                        skipStartAndEndTxtNode(fBScanner);
                        continue; // On n'incremente pas c'est déjà fait.
                     // Case EndNode
                     case endNode:
                        fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                        fCScanner.nextMark();
                        skipStartAndEndTxtNode(fCScanner);
                  }
                  break;
               case endNode:
                  // A base end with a bound candidate element waits until the candidate side has
                  // been consumed up to its own end, so added children are reported inside the
                  // matching pair.
                  if (fResult.getBindingInlineCNode(fBScanner.getCurrentMarkNode()) != null) {
                     // Le B endNode a un C associé : on consomme d'abord les noeuds C.
                     switch (fCScanner.getCurrentMark()) {
                        case startNode:
                           // Si c'est un inlineElt, et que l'on ai à un end
                           if (isInlineElt(fCScanner.getCurrentMarkNode())) {
                              fResult.onStartAddCInlineElt(fCScanner.getCurrentMarkNode(), fContext, fBScanner.getCurrentMarkNode(), fBScanner.getCurrentMarkCharOffset());
                           } else if (fCScanner.getCurrentMarkNode().getType() != Node.TEXT_NODE) {
                              fResult.onAddCExtraNode(fCScanner.getCurrentMarkNode(), fContext, fBScanner.getCurrentMarkNode(), fBScanner.getCurrentMarkCharOffset());
                              fCScanner.goToEndNode();
                           }
                           fCScanner.nextMark();
                           skipStartAndEndTxtNode(fCScanner);
                           continue;
                        case endNode:
                           fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                           fCScanner.nextMark();
                           skipStartAndEndTxtNode(fCScanner);
                           continue;
                     }
                  }
                  // sinon, you are done.
                  fResult.onEndBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
                  fBScanner.nextMark();
                  skipStartAndEndTxtNode(fBScanner);
                  continue;
               case character:
               case root:
                  // On traite la direction le char ou root.
                  switch (fCScanner.getCurrentMark()) {
                     case startNode:
                        if (isInlineElt(fCScanner.getCurrentMarkNode())) {
                           fResult.onStartAddCInlineElt(fCScanner.getCurrentMarkNode(), fContext, fBScanner.getCurrentMarkNode(), fBScanner.getCurrentMarkCharOffset());
                        } else if (fCScanner.getCurrentMarkNode().getType() != Node.TEXT_NODE) {
                           fResult.onAddCExtraNode(fCScanner.getCurrentMarkNode(), fContext, fBScanner.getCurrentMarkNode(), fBScanner.getCurrentMarkCharOffset());
                           fCScanner.goToEndNode();
                        }
                        break;
                     case endNode:
                        fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                        break;
                     case character:
                     case root:
                        // Both sides now stand on a character or the root, which is where the next
                        // delta starts or the walk ends.
                        return true;
                  }
                  fCScanner.nextMark(); // On incremente que si necessaire
                  skipStartAndEndTxtNode(fCScanner);
            }
         }
      }

      /**
       * Start and end marks of text nodes carry no content and are skipped one mark at a time;
       * only one such mark is skipped per call.
       */
      protected void skipStartAndEndTxtNode(IDiffScanner<? extends IDiffNode> pScanner) {
         if (pScanner.getCurrentMarkNode().getType() == Node.TEXT_NODE)
            switch (pScanner.getCurrentMark()) {
               case startNode:
               case endNode:
                  pScanner.nextMark();
            }
      }

      protected boolean isInlineElt(IDiffNode pElt) {
         return pElt.getData(KEY_INLINE_ELT) == KEY_INLINE_ELT;
      }

      /**
       * An inline element's first child counts as next, otherwise the next sibling or an
       * ancestor's sibling, stopping at either root; anything but an element gives null.
       */
      protected <N extends IDiffNode> N getNextElt(N pBElt) {
         IDiffNode vNext = null;
         if (isInlineElt(pBElt))
            vNext = DiffUtils.firstChild(pBElt);
         if (vNext == null) {
            vNext = pBElt.getNextSibling();
         }
         IDiffNode vP = pBElt;
         while (vNext == null) {
            vP = vP.getParent();
            if ((vP == null) || (vP.getData("MixedContentViewer") == fBRoot) || (vP.getData("MixedContentViewer") == fCRoot))
               return null; // si l'on remonte jusqu'à la fin, c'est null.
            vNext = vP.getNextSibling();
         }
         if (vNext.getType() != Node.ELEMENT_NODE)
            return null;
         return (N) vNext;
      }

   }

}

/*
 * Wraps another analyzer and replaces its result with a plain removal of the base subtree and
 * insertion of the candidate subtree when the equivalence share of that result is below a
 * threshold. Configuration comes from XML: initFromXml reads the threshold and returns a SAX
 * handler, and that handler's subAnalyzer element creates the wrapped analyzer by class name. That
 * element must be read before comparisons start. Score calculator, node init, computability and
 * schema calls all go to the wrapped analyzer.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;

import org.xml.sax.Attributes;

/**
 * Competent to attribute "insert" and "remove nodes" if the similitude ratio is below a certain threshold.</br>
 * In this case it doesn't descent more in the tree and it ignores (inserts or suppress) the whole part of the 2 subtrees.
 */
public class ThresholdStopAnalyzer implements IDiffAnalyzer.IDiffAnalyzerParentable, IDiffAnalyzerInitFromXml {

  /** Threshold determining the ratio (equivalences score / total score) under which the sub children are not compared, and the frag is inserted in place of the other.  */
  protected float fThreshold = 0.5F;

  /**
   * Null until a subAnalyzer element is read; computeSimilitude and the schema methods check for
   * that, but the other delegating methods dereference it directly.
   */
  protected IDiffAnalyzer       fSubAnalyzer;
  protected IDiffSchema         fSchema;
  
  protected class ThresholdStopSaxHandler extends FragmentSaxHandlerBase {
    protected SaxNsResolver  fNsResolver;
    
    public ThresholdStopSaxHandler(SaxNsResolver pNsResolver) {
      fNsResolver = pNsResolver;
    }
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if(pLocalName == "subAnalyzer") {
        // Only an element carrying a type attribute builds an analyzer and returns true; any other
        // element returns false.
        String vType = pAttributes.getValue("type");
        if (vType != null) {
          // load the analyzer
          Class<IDiffAnalyzer> vC = ClassLoading.forName(vType);
          // The named class needs a no-arg constructor, and reflection failures propagate out of
          // the handler; the new analyzer does not get initFromXml called on it here.
          fSubAnalyzer = vC.getDeclaredConstructor().newInstance();
          return true;
        }
      } 
      return false;
    }    
  }
  
  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    if(fSubAnalyzer != null) {
      IDiffSimilResult vResult = fSubAnalyzer.computeSimilitude(pBase, pCandidate, pContext, pPreviousBestResult);
      if(vResult == IDiffSimilResult.ABORTED) {
        return vResult;
      }
      // Share of the sub-result that is equivalent, e.g. 300 equivalence points out of 1024 total
      // gives about 0.29, below the default 0.5.
      float vThreshold = (float)vResult.getEquivalencesScore() / vResult.getTotalScore();
      if(vThreshold < fThreshold) {
        // Below the threshold the pairing becomes an add/remove of both subtrees, with scores
        // computed from the context.
        return new AddRemoveNodes(pBase, pCandidate).autoComputeScores(pContext);
      }
      return vResult;
    }
    // With no sub analyzer configured, every pairing is reported as aborted.
    return IDiffSimilResult.ABORTED;
  }

  // ----- delegation
  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    return fSubAnalyzer.getTotalScoreCalculator();
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    fSubAnalyzer.initNode(pNode, pContext);
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return fSubAnalyzer.isSimilComputable(pBase, pCandidate, pContext);
  }
  
  @Override
  public IDiffSchema getSchema() {
    // Schema access is passed on only when the sub analyzer is itself parentable; otherwise get
    // returns null and set does nothing.
    if(fSubAnalyzer instanceof IDiffAnalyzer.IDiffAnalyzerParentable) {
      return ((IDiffAnalyzer.IDiffAnalyzerParentable)fSubAnalyzer).getSchema();
    }
    return null;
  }

  @Override
  public void setSchema(IDiffSchema pSchema) {
    if(fSubAnalyzer instanceof IDiffAnalyzer.IDiffAnalyzerParentable) {
      ((IDiffAnalyzer.IDiffAnalyzerParentable)fSubAnalyzer).setSchema(pSchema);
    }
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    String vThreshold = pAtts.getValue("thresholdEquiv");    
    if(vThreshold != null) {
      // A missing attribute keeps 0.5, and an unparsable value throws NumberFormatException.
      fThreshold = Float.parseFloat(vThreshold);
    }
    return new ThresholdStopSaxHandler(pNsResolver);
  }

}

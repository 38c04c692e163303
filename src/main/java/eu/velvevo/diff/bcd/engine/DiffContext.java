/*
 * Holds the state of one comparison: the schema used as a last resort to find analyzers, the
 * similarity comparator, and the list that differences are appended to. findAnalyzer looks for a
 * node's analyzer in the schemas of its ancestors' analyzers, nearest first, then in the context
 * schema. It fails if none matches.
 */
package eu.velvevo.diff.bcd.engine;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.engine.DiffSchema.IAnalyzerMatcher;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Contexte d'une comparaison : le schéma de contexte, le comparateur et les différences trouvées.
 */
public class DiffContext implements IDiffContext.IDiffContextInternal {

  protected DiffSchema fContextFinder;
  protected DiffSimilComparator fSimilComparator = new DiffSimilComparator();
  protected List<IDifference> fDifferences = new ArrayList<>();

  public DiffContext(DiffSchema pContextFinder) {
    fContextFinder = pContextFinder;
  }

  @Override
  public List<IDifference> getDifferences() {
    return fDifferences;
  }

  @Override
  public DiffSimilComparator getSimilComparator() {
    return fSimilComparator;
  }

  /**
   * Cherche l'analyzer du noeud dans les schémas de ses ancêtres (le plus proche d'abord), puis dans le schéma de contexte.
   */
  @Override
  public IDiffAnalyzer findAnalyzer(IDiffNode pNode) {
    IDiffNode vParent = pNode.getParent();
    for (IDiffNode vAncestor = vParent; vAncestor != null; vAncestor = vAncestor.getParent()) {
      IDiffAnalyzer vAn = vAncestor.getAnalyzer(this);
      if (vAn instanceof IDiffAnalyzer.IDiffAnalyzerParentable) {
        IDiffSchema vSchema = ((IDiffAnalyzer.IDiffAnalyzerParentable) vAn).getSchema();
        if (vSchema != null) {
          // The node counts as a child only for its direct parent's schema, so child-only matchers
          // of farther ancestors never apply; a matcher without an analyzer does not end the
          // search.
          IAnalyzerMatcher vMatcher = ((DiffSchema) vSchema).findMatcher(pNode, vAncestor == vParent);
          if (vMatcher != null && vMatcher.getAnalyzer() != null)
            return vMatcher.getAnalyzer();
        }
      }
    }
    // Here the node counts as a child when its parent is the document node, as for a document's
    // root element.
    IAnalyzerMatcher vMatcher = fContextFinder.findMatcher(pNode, vParent != null && vParent.getType() == Node.DOCUMENT_NODE);
    if (vMatcher == null || vMatcher.getAnalyzer() == null)
      throw new ScException("No analyzer found for node : " + pNode); //$NON-NLS-1$
    return vMatcher.getAnalyzer();
  }
}

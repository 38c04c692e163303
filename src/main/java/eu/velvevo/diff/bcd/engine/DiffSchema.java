package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Schéma qui associe des analyzers aux noeuds par des matchers.
 * <p>
 * Garde, par type de noeud, une liste de matchers pour les enfants seulement et une liste pour tous les descendants, dans l'ordre d'ajout. Le
 * schéma est lui-même le conteneur (séquence) des matchers ajoutés directement ; les conteneurs imbriqués ajoutent leurs matchers aux listes du
 * schéma et s'en souviennent.
 */
public class DiffSchema implements IDiffSchema, ISchemaContainer {

  /**
   * Associe un analyzer aux noeuds qu'il reconnait.
   */
  public interface IAnalyzerMatcher {

    IDiffAnalyzer getAnalyzer();

    boolean isMatch(IDiffNode pNode);
  }

  /** Listes de matchers indexées par type de noeud * 2 (+1 pour les enfants seulement). */
  @SuppressWarnings("unchecked")
  protected List<IAnalyzerMatcher>[] fMatchers = new List[20];

  /** Conteneur par lequel chaque matcher a été ajouté (absent : le schéma lui-même). */
  protected Map<IAnalyzerMatcher, ISchemaContainer> fContainers = new IdentityHashMap<>();

  /** Un bag, une séquence ou une alternative dans ce schéma. */
  protected class SchemaContainer implements ISchemaContainer {
    protected EContainerType fType;

    public SchemaContainer(EContainerType pType) {
      fType = pType;
    }

    @Override
    public void addAnalyzerMatcher(short pNodeType, boolean pChildOnly, IAnalyzerMatcher pMatcher) {
      // The matcher goes into the schema's shared lists, so the order of addition across all
      // containers decides match priority. The container only records membership.
      DiffSchema.this.addAnalyzerMatcher(pNodeType, pChildOnly, pMatcher);
      fContainers.put(pMatcher, this);
    }

    @Override
    public ISchemaContainer addContainer(EContainerType pType) {
      // Nested containers are not linked to this one. Only matchers remember their direct
      // container.
      return new SchemaContainer(pType);
    }

    @Override
    public EContainerType getContainerType() {
      return fType;
    }
  }

  @Override
  public void addAnalyzerMatcher(short pNodeType, boolean pChildOnly, IAnalyzerMatcher pMatcher) {
    int vIdx = pNodeType * 2 + (pChildOnly ? 1 : 0);
    if (fMatchers[vIdx] == null)
      fMatchers[vIdx] = new ArrayList<>();
    fMatchers[vIdx].add(pMatcher);
  }

  /** Remplace pOld par pNew, à sa place dans la liste et dans son conteneur. */
  public void replaceAnalyzerMatcher(short pNodeType, boolean pChildOnly, IAnalyzerMatcher pOld, IAnalyzerMatcher pNew) {
    List<IAnalyzerMatcher> vList = fMatchers[pNodeType * 2 + (pChildOnly ? 1 : 0)];
    // Every occurrence is replaced by identity. If pOld is absent from the list, the list is
    // unchanged.
    for (int i = 0; vList != null && i < vList.size(); i++)
      if (vList.get(i) == pOld)
        vList.set(i, pNew);
    // The container mapping moves too. A matcher added directly has no entry and keeps mapping to
    // the schema.
    ISchemaContainer vContainer = fContainers.remove(pOld);
    if (vContainer != null)
      fContainers.put(pNew, vContainer);
  }

  /** Les matchers de ce type, null si aucun. */
  public List<IAnalyzerMatcher> getAnalyzers(short pNodeType, boolean pChildOnly) {
    return fMatchers[pNodeType * 2 + (pChildOnly ? 1 : 0)];
  }

  /**
   * Le premier matcher qui reconnait le noeud : ceux des enfants seulement d'abord quand pIsChild, puis ceux des descendants.
   *
   * @return null si aucun.
   */
  public IAnalyzerMatcher findMatcher(IDiffNode pNode, boolean pIsChild) {
    if (pIsChild) {
      IAnalyzerMatcher vMatcher = findMatcher(getAnalyzers(pNode.getType(), true), pNode);
      if (vMatcher != null)
        return vMatcher;
    }
    // Descendant matchers are tried for child nodes as well, after the child-only ones.
    return findMatcher(getAnalyzers(pNode.getType(), false), pNode);
  }

  protected static IAnalyzerMatcher findMatcher(List<IAnalyzerMatcher> pList, IDiffNode pNode) {
    if (pList != null)
      for (IAnalyzerMatcher vMatcher : pList)
        if (vMatcher.isMatch(pNode))
          return vMatcher;
    return null;
  }

  /** Le conteneur par lequel le matcher a été ajouté ; le schéma s'il l'a été directement. */
  public ISchemaContainer getContainer(IAnalyzerMatcher pMatcher) {
    ISchemaContainer vContainer = fContainers.get(pMatcher);
    return vContainer != null ? vContainer : this;
  }

  @Override
  public ISchemaContainer addContainer(EContainerType pType) {
    return new SchemaContainer(pType);
  }

  @Override
  public EContainerType getContainerType() {
    // Matchers added directly to the schema are aligned as a sequence.
    return EContainerType.sequence;
  }
}

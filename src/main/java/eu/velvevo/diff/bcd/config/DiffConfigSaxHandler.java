/*
 * Reads a diff configuration XML through SAX callbacks and builds the matcher and analyzer tree
 * the DiffEngine uses to pick an analyzer for each node. Each node-kind element (elt, attr, text,
 * comment, pi, document and their Child forms) becomes a MatcherHolder pushed on fStackHolders.
 * Its matcher is parsed from the element's attributes. The holder is then attached either to the
 * parent holder's analyzer schema, inside any open bag, seq or alt, or, at top level inside
 * contextAnalyzers, to the shared context schema. When diffConfig closes, ids referenced before
 * their definition are resolved and fallback matchers are appended.
 */
package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.diff.bcd.analyzer.AttrAnalyzer;
import eu.velvevo.diff.bcd.analyzer.CommentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.DocumentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.PIAnalyzer;
import eu.velvevo.diff.bcd.analyzer.TextAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer.IDiffAnalyzerParentable;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.bcd.engine.DiffSchema.IAnalyzerMatcher;
import eu.velvevo.diff.bcd.engine.ISchemaContainer;
import eu.velvevo.diff.bcd.engine.ISchemaContainer.EContainerType;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.utils.SaxNsResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DiffConfigSaxHandler extends FragmentSaxHandlerBase {

  public static final String TAG_DIFFCONFIG = "diffConfig";
  
  protected DiffEngine fEngine;
  /**
   * Schema of the top-level context matchers; the same object is handed to the engine in the
   * constructor, so whatever is added during parsing and at the end of diffConfig is what the
   * engine later queries.
   */
  protected DiffSchema fContextFinder;
  /**
   * True between the start and end of contextAnalyzers; only then are top-level holders added to
   * fContextFinder.
   */
  protected boolean fInContext;
  /**
   * Stack of the open node-kind elements; the last entry is the holder that nested node elements,
   * analyzer, bag, seq and alt apply to.
   */
  protected ArrayList<MatcherHolder> fStackHolders = new ArrayList<>();
  /**
   * Maps each id attribute value to its matcher; a repeated id replaces the earlier entry, and
   * during parsing a refId only sees ids already read.
   */
  protected Map<String, IAnalyzerMatcher> fMatcherDic = new HashMap<>();
  /**
   * Holders whose schema holds RefIdMatcher placeholders; each holder is added once, when its
   * placeholder list is first created.
   */
  protected List<MatcherHolder> fHoldersWithSubRefIds = new ArrayList<MatcherHolder>();
  /**
   * Placeholders put directly into fContextFinder; created lazily and resolved when diffConfig
   * closes.
   */
  protected List<RefIdMatcher> fRefIdsMatcherFromContext;
  /**
   * Fed by startPrefixMapping and endPrefixMapping, so prefixes in name and names resolve with the
   * declarations in scope at the element being read.
   */
  protected SaxNsResolver fNsResolver = new SaxNsResolver();

  /**
   * Parse-time state for one node-kind element: its node type, whether it targets children only,
   * its matcher, and the open containers that receive nested matchers.
   */
  protected static class MatcherHolder {
    protected short fNodeType;
    protected boolean fChildOnly;
    protected IAnalyzerMatcher fMatcher;
    protected List<RefIdMatcher> fSubRefsIdMatchers;
    /**
     * Open bag, seq and alt containers, innermost last; null until the first container is opened.
     */
    protected List<ISchemaContainer> fContainerStack;

    public MatcherHolder(short pNodeType, boolean pChildOnly) {
      fNodeType = pNodeType;
      fChildOnly = pChildOnly;
    }

    /** Ensure the analyzer has been inited (automatic analyzer creation) */
    public void ensureAnalyzerInited() {
      // Only a MatcherAbstract without an analyzer gets a default chosen by node type; a
      // RefIdMatcher is left unchanged. A matcher reused through refId is the same object, so the
      // default lands on the shared matcher.
      if (fMatcher.getAnalyzer() == null && fMatcher instanceof MatcherAbstract) {
        IDiffAnalyzer vDefaultAn;
        switch (fNodeType) {
        case Node.ELEMENT_NODE:
          vDefaultAn = new EltHomonymAnalyzer();
          break;
        case Node.ATTRIBUTE_NODE:
          vDefaultAn = new AttrAnalyzer();
          break;
        case Node.COMMENT_NODE:
          vDefaultAn = new CommentAnalyzer();
          break;
        case Node.TEXT_NODE:
          vDefaultAn = new TextAnalyzer();
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          vDefaultAn = new PIAnalyzer();
          break;
        case Node.DOCUMENT_NODE:
          vDefaultAn = new DocumentAnalyzer();
          break;
        default:
          // xStartElement creates holders only with the six node types above, so this branch is
          // reached only by other callers.
          throw new ScException("Node type unnown : " + fNodeType); //$NON-NLS-1$
        }
        ((MatcherAbstract) fMatcher).fAnalyzer = vDefaultAn;
      }
    }

    /** returne the schema associated to this holder (if it not exists, it create it the analyzer is still inited) */
    public DiffSchema getOrCreateSchema() {
      ensureAnalyzerInited();
      // The analyzer must implement IDiffAnalyzerParentable, since nested matchers are kept in its
      // schema; the schema is created on first use and stored on the analyzer, so later calls
      // return the same instance.
      IDiffAnalyzerParentable vAn = (IDiffAnalyzerParentable) fMatcher.getAnalyzer();
      DiffSchema vSchema = (DiffSchema) vAn.getSchema();
      if (vSchema == null) {
        vSchema = new DiffSchema();
        vAn.setSchema(vSchema);
      }
      return vSchema;
    }

    /** Returns the current container context */
    public ISchemaContainer getContainer() {
      // The innermost open bag/seq/alt, or the schema itself when none is open.
      if (fContainerStack != null && !fContainerStack.isEmpty())
        return fContainerStack.get(fContainerStack.size() - 1);
      else
        return getOrCreateSchema();
    }

    /** Add a new sub matcher */
    public void addSubMatcher(MatcherHolder pSubMatcher, List<MatcherHolder> pHoldersWithRefs) {
      // Registration is keyed by the sub holder's node type and child-only flag, in the innermost
      // open container.
      getContainer().addAnalyzerMatcher(pSubMatcher.fNodeType, pSubMatcher.fChildOnly, pSubMatcher.fMatcher);
      // Exact class check: placeholders are remembered so resolveRefMatchers can swap them in this
      // holder's schema once all ids are known.
      if (pSubMatcher.fMatcher.getClass() == RefIdMatcher.class) {
        // This holder joins pHoldersWithRefs only when its list is first created, so it appears
        // there at most once.
        if (fSubRefsIdMatchers == null) {
          fSubRefsIdMatchers = new ArrayList<RefIdMatcher>();
          pHoldersWithRefs.add(this);
        }
        fSubRefsIdMatchers.add((RefIdMatcher) pSubMatcher.fMatcher);
      }
    }

    /** Add a new container to the analyzer */
    public void addContainer(EContainerType pType) {
      // The first container hangs off the schema, and later ones nest inside the innermost open
      // container. Once all are popped the list is empty but not null, and getContainer then
      // returns the schema, so the else branch attaches to the schema as well.
      if (fContainerStack == null) {
        fContainerStack = new ArrayList<ISchemaContainer>(3);
        fContainerStack.add(getOrCreateSchema().addContainer(pType));
      } else {
        fContainerStack.add(getContainer().addContainer(pType));
      }
    }

    /** Pop the current container */
    public void popContainer() {
      // Called when a bag, seq or alt closes; nested matchers then go back to the enclosing
      // container.
      fContainerStack.remove(fContainerStack.size() - 1);
    }

    /** Resolve the matcher which have "refId" */
    public void resolveRefMatchers(Map<String, IAnalyzerMatcher> pDict) {
      // Only called for holders in fHoldersWithSubRefIds, whose placeholder list is therefore not
      // null; each placeholder is looked up in this holder's schema.
      DiffSchema vAnFinder = getOrCreateSchema();
      for (RefIdMatcher vRef : fSubRefsIdMatchers)
        vRef.resolveRef(vAnFinder, pDict);
    }
  }

  /**
   * Base for matchers whose analyzer may be filled in after construction, by ensureAnalyzerInited
   * or createAnalyzer writing fAnalyzer directly.
   */
  public static abstract class MatcherAbstract implements IAnalyzerMatcher {
    protected IDiffAnalyzer fAnalyzer;

    @Override
    public IDiffAnalyzer getAnalyzer() {
      return fAnalyzer;
    }

    /**
     * Returns this so assignment can be chained with creation.
     */
    public IAnalyzerMatcher setAnalyzer(IDiffAnalyzer pAnalyzer) {
      this.fAnalyzer = pAnalyzer;
      return this;
    }
  }

  /** Default matcher : always match : used for the fallback analyzers */
  public static class DefaultMatcher extends MatcherAbstract {
    public DefaultMatcher() {
    }

    public DefaultMatcher(IDiffAnalyzer pAnalyzer) {
      this.fAnalyzer = pAnalyzer;
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      return true;
    }
  }

  /** Name matcher : names a '|' separated couples of ns and lname */
  public static class NamesMatcher extends MatcherAbstract {
    /**
     * Flat array of (namespace, local name) pairs as built by parseNames; null in either slot
     * means any.
     */
    protected String[] fCouplesNsLName; // Le code suppose que ces member sont toujours "interned"

    public NamesMatcher(List<String> pCouplesNsLName) {
      this.fCouplesNsLName = new String[pCouplesNsLName.size()];
      for (int i = 0; i < fCouplesNsLName.length; i++) {
        String vStr = pCouplesNsLName.get(i);
        fCouplesNsLName[i] = vStr != null ? vStr.intern() : null;
      }
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      // Steps two entries at a time and compares by identity, so the node's names must be interned
      // strings too. Example: [nsA, "x", null, "y"] matches x in nsA or y in any namespace, and a
      // pair of two nulls matches every node.
      for (int i = 0; i < fCouplesNsLName.length;) {
        String vNs = fCouplesNsLName[i++];
        String vLName = fCouplesNsLName[i++];
        if (vNs != null) {
          if (vLName == null) {
            if (pNode.getNs() == vNs)
              return true;
          } else {
            if (pNode.getLName() == vLName && pNode.getNs() == vNs)
              return true;
          }
        } else {
          if (vLName == null)
            return true;
          else {
            if (pNode.getLName() == vLName) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /** Match a lname with optional namespace. lname is interned */
  public static class LNameMatcher extends MatcherAbstract {
    protected String fLName;
    protected String fNs;

    /**
     * Constructor
     * 
     * @param pLName
     *          : may not be interned.
     * @param pNs
     *          : may not be interned (null for any namesapce)
     */
    public LNameMatcher(String pLName, String pNs) {
      // fNs stays null when no namespace is given, and isMatch then checks the local name only.
      this.fLName = pLName.intern();
      if (pNs != null)
        this.fNs = pNs.intern();
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      if (fNs != null)
        return pNode.getLName() == fLName && pNode.getNs() == fNs;
      else
        return pNode.getLName() == fLName;
    }
  }

  /** Match a node for a namespace */
  public static class NsMatcher extends MatcherAbstract {
    protected String fNs;

    public NsMatcher(String pNs) {
      this.fNs = pNs.intern();
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      // Identity comparison with the interned value, so the node's namespace must be interned as
      // well.
      return pNode.getNs() == fNs;
    }
  }

  public static class QnameMatcher extends MatcherAbstract {
    protected String fQName;

    public QnameMatcher(String pQName) {
      this.fQName = pQName.intern();
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      // Compares the node's qualified name by identity with the configured string, without any
      // prefix resolution.
      return pNode.getQName() == fQName;
    }
  }

  /** Match a node having an attribute value (could take a sub matcher, used to compare elt with it namespace and name for exemple) */
  public static class AttValueMatcher extends MatcherAbstract {
    protected String fAttName;
    protected String fAttValue;
    protected IAnalyzerMatcher fSubMatcher;

    public AttValueMatcher(String pAttName, String pAttValue, IAnalyzerMatcher pSubMatcher) {
      this.fAttName = pAttName.intern();
      this.fAttValue = pAttValue;
      this.fSubMatcher = pSubMatcher;
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      String vVal = pNode.getAttrValue(null, fAttName);
      // A missing attribute reads as empty, so restrictAttr="type=" also matches nodes without the
      // attribute. The value is compared with equals, not by identity, and a present sub matcher
      // must match too.
      if (vVal == null)
        vVal = ""; //$NON-NLS-1$
      if (!fAttValue.equals(vVal))
        return false;
      return fSubMatcher == null || fSubMatcher.isMatch(pNode);
    }
  }
  
  public static class CustomMatcher extends MatcherAbstract {
    protected IDiffCustomAnalyzerMatcher fMatcher;
    
    public CustomMatcher(String pCustomClass, Attributes pAtts, SaxNsResolver pNsResolver) {
      try {
        // Loads the named class, calls its no-argument constructor and lets it read its settings
        // from the same attributes; any failure is rethrown wrapped with the class name.
        Class<IDiffCustomAnalyzerMatcher> vClassMatcher = ClassLoading.forName(pCustomClass);
        fMatcher = vClassMatcher.getDeclaredConstructor().newInstance();
        fMatcher.initFromXml(pAtts, pNsResolver);
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Instantiate custom matcher faield : " + pCustomClass);
      }
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      return fMatcher.isMatch(pNode);
    }
  }

  /** Internal matcher for refId attribute (will be replaced by the real refered one after completed diff config handling */
  public static class RefIdMatcher implements IAnalyzerMatcher {
    /**
     * Keeps only what resolveRef needs to replace itself: node type, child-only flag and the
     * referenced id.
     */
    protected short fNodeType;
    protected boolean fChildOnly;
    protected String fRefId;

    public RefIdMatcher(MatcherHolder pNewHolder, String pRefId) {
      this.fNodeType = pNewHolder.fNodeType;
      this.fChildOnly = pNewHolder.fChildOnly;
      this.fRefId = pRefId;
    }

    @Override
    public IDiffAnalyzer getAnalyzer() {
      // No analyzer and never a match, so an unresolved placeholder has no effect on the nodes its
      // schema sees.
      return null;
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      return false;
    }

    public void resolveRef(DiffSchema pSchema, Map<String, IAnalyzerMatcher> pHolderDic) {
      // Uses the complete dictionary; when found, the placeholder is replaced by the referenced
      // matcher object itself, so both places share one matcher and analyzer. A missing id is only
      // logged and the placeholder stays in the schema.
      IAnalyzerMatcher vMatcher = pHolderDic.get(this.fRefId);
      if (vMatcher != null) {
        pSchema.replaceAnalyzerMatcher(fNodeType, fChildOnly, this, vMatcher);
      } else {
        LogMgr.publishException("DiffConfig : Matcher with refId not found : " + fRefId); //$NON-NLS-1$
      }
    }
  }

  /** Parse the names attribute and return the couples (ns, lname) in the given list */
  public static List<String> parseNames(String pNames, SaxNsResolver pNsResolver) {
    // Each '|' segment adds two entries, namespace then local name: "x" uses the default
    // namespace, "p:x" resolves prefix p, "*:x" gives null (any namespace), "{uri}:x" takes uri
    // literally, and a local name "*" gives null (any name). Example: "a|p:b" yields [ns of "",
    // "a", ns of p, "b"].
    List<String> vCouplesNsLName = new ArrayList<>();
    int vStartQName = 0;
    int vEnd, vSep;
    String vLName;
    do {
      vEnd = pNames.indexOf('|', vStartQName);
      // Searching back from the '|', or from the end, finds the last colon; a colon before
      // vStartQName belongs to an earlier segment and is discarded.
      vSep = pNames.lastIndexOf(':', vEnd < 0 ? pNames.length() : vEnd);
      if (vSep < vStartQName)
        vSep = -1;
      if (vSep < 0) {
        vCouplesNsLName.add(pNsResolver.getNsForPrefix("")); //$NON-NLS-1$
        vLName = pNames.substring(vStartQName, vEnd < 0 ? pNames.length() : vEnd);
      } else {
        // Only a lone '*' before the colon means any namespace; for "{uri}:x" the substring runs
        // from after '{' to before the character preceding the colon, dropping the braces.
        if (vStartQName == vSep - 1 && pNames.charAt(vStartQName) == '*') {
          vCouplesNsLName.add(null); // any namespace
        } else if (pNames.charAt(vStartQName) == '{') {
          vCouplesNsLName.add(pNames.substring(vStartQName + 1, vSep - 1).intern());
        } else {
          vCouplesNsLName.add(pNsResolver.getNsForQname(pNames, vStartQName, vSep));
        }
        vLName = pNames.substring(vSep + 1, vEnd < 0 ? pNames.length() : vEnd);
      }
      if (vLName.length() == 1 && vLName.charAt(0) == '*') {
        vCouplesNsLName.add(null); // any lname
      } else {
        vCouplesNsLName.add(vLName);
      }
      // After the last segment vEnd is -1, so vStartQName becomes 0 and the loop stops.
      vStartQName = vEnd + 1;
    } while (vStartQName > 0);
    return vCouplesNsLName;
  }

  public static IAnalyzerMatcher parseAnalyzerMatcher(Attributes pAttributes, SaxNsResolver pNsResolver) {
    // restrictAttr="name=value" wraps whatever the other attributes select in an AttValueMatcher.
    // Example: restrictAttr="kind=main" with name="p:sec" gives AttValueMatcher(kind, main,
    // LNameMatcher(sec, ns of p)). Without an '=' after at least one character the attribute is
    // ignored.
    String vRestrictAttr = pAttributes.getValue("restrictAttr");
    if (vRestrictAttr != null) {
      int vIdx = vRestrictAttr.indexOf('=');
      if (vIdx > 0) {
        return new AttValueMatcher(vRestrictAttr.substring(0, vIdx), vRestrictAttr.substring(vIdx + 1), parseAnalyzerMatcherLast(pAttributes, pNsResolver));
      }
    }
    return parseAnalyzerMatcherLast(pAttributes, pNsResolver);
  }

  /**
   * Attributes are tried in a fixed order and the first one present wins: name, names, lname,
   * qname, ns, customMatcher. With none of them, null tells xStartElement to look for refId or
   * fall back to a DefaultMatcher.
   */
  public static IAnalyzerMatcher parseAnalyzerMatcherLast(Attributes pAttributes, SaxNsResolver pNsResolver) {
    // Select the analyzer matcher if any
    String vName = pAttributes.getValue("name");
    if (vName != null) {
      // if vName contains qname it should already contains the single namespace prefix (like this it could have only one)
      int vSep = vName.indexOf(':');
      // Without a prefix the default namespace in scope is used; with one, the text after the
      // first colon is the local name.
      if (vSep < 0) {
        return new LNameMatcher(vName, pNsResolver.getNsForPrefix("")); //$NON-NLS-1$
      } else {
        return new LNameMatcher(vName.substring(vSep + 1), pNsResolver.getNsForQname(vName, 0, vSep));
      }
    }
    String vNames = pAttributes.getValue("names");
    if (vNames != null) {
      List<String> vCouplesNsLName = parseNames(vNames, pNsResolver);
      return new NamesMatcher(vCouplesNsLName);
    }
    String vLName = pAttributes.getValue("lname");
    if (vLName != null) {
      // Here ns is a literal namespace URI, not a prefix, and without it the namespace is not
      // checked.
      return new LNameMatcher(vLName, pAttributes.getValue("ns"));
    }
    String vQName = pAttributes.getValue("qname");
    if (vQName != null) {
      return new QnameMatcher(vQName);
    }
    String vNs = pAttributes.getValue("ns");
    if (vNs != null) {
      return new NsMatcher(vNs);
    } else {
      String vCustom = pAttributes.getValue("customMatcher");
      if(vCustom != null) {
        return new CustomMatcher(vCustom, pAttributes, pNsResolver);
      } else {
        return null;
      }
    }
  }

  /**
   * The engine receives the context schema at once and it is filled while parsing; the fallback
   * matchers exist only after diffConfig has closed.
   */
  public DiffConfigSaxHandler(DiffEngine pEngine) {
    super();
    fEngine = pEngine;
    fContextFinder = new DiffSchema();
    fEngine.setAnalyzerFinder(fContextFinder);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Tag names are compared by identity with literals, so the handler depends on the SAX parser
    // delivering interned local names.
    if (pLocalName == TAG_DIFFCONFIG) {
    } else if (pLocalName == "contextAnalyzers") { //$NON-NLS-1$
      fInContext = true;
    } else if (pLocalName == "analyzer") { //$NON-NLS-1$
      // Sets the analyzer of the enclosing holder, which must exist; without a type attribute, the
      // default for its node type is used.
      createAnalyzer(getCurrentHolder(), pAttributes.getValue("type"), pAttributes); //$NON-NLS-1$
    } else if (pLocalName == "bag") { //$NON-NLS-1$
      getCurrentHolder().addContainer(EContainerType.bag);
    } else if (pLocalName == "seq") { //$NON-NLS-1$
      getCurrentHolder().addContainer(EContainerType.sequence);
    } else if (pLocalName == "alt") { //$NON-NLS-1$
      getCurrentHolder().addContainer(EContainerType.alternative);
    } else {
      MatcherHolder vNewHolder = null;
      // Select the analyzer matcher if any
      if (pLocalName == "elt") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.ELEMENT_NODE, false);
      } else if (pLocalName == "eltChild") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.ELEMENT_NODE, true);
      } else if (pLocalName == "attr") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.ATTRIBUTE_NODE, false);
      } else if (pLocalName == "attrChild") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.ATTRIBUTE_NODE, true);
      } else if (pLocalName == "text") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.TEXT_NODE, false);
      } else if (pLocalName == "textChild") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.TEXT_NODE, true);
      } else if (pLocalName == "comment") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.COMMENT_NODE, false);
      } else if (pLocalName == "commentChild") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.COMMENT_NODE, true);
      } else if (pLocalName == "pi") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.PROCESSING_INSTRUCTION_NODE, false);
      } else if (pLocalName == "piChild") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.PROCESSING_INSTRUCTION_NODE, true);
      } else if (pLocalName == "document") { //$NON-NLS-1$
        vNewHolder = new MatcherHolder(Node.DOCUMENT_NODE, false);
      }
      if (vNewHolder != null) {
        vNewHolder.fMatcher = parseAnalyzerMatcher(pAttributes, fNsResolver);
        // With no matcher attributes, refId reuses the matcher already registered under that id,
        // so anything set or nested here also changes the shared matcher. If the id comes later in
        // the file, a placeholder is installed instead. Without refId, a DefaultMatcher matches
        // every node and gets its analyzer later.
        if (vNewHolder.fMatcher == null) {
          String vRefId = pAttributes.getValue("refId");
          if (vRefId != null) {
            IAnalyzerMatcher vM = fMatcherDic.get(vRefId);
            if (vM != null) {
              vNewHolder.fMatcher = vM;
            } else {
              vNewHolder.fMatcher = new RefIdMatcher(vNewHolder, vRefId);
            }
          } else {
            vNewHolder.fMatcher = new DefaultMatcher(); // Matcher which match anything bu without analyzer
          }
        }

        // Registered after the refId lookup, mapping to whichever matcher was chosen, placeholder
        // included.
        String vId = pAttributes.getValue("id");
        if (vId != null) {
          fMatcherDic.put(vId, vNewHolder.fMatcher);
        }

        // Manage schema
        if (fStackHolders.size() > 0) {
          MatcherHolder vParent = getCurrentHolder();
          vParent.addSubMatcher(vNewHolder, fHoldersWithSubRefIds);
        } else if (fInContext) {
          fContextFinder.addAnalyzerMatcher(vNewHolder.fNodeType, vNewHolder.fChildOnly, vNewHolder.fMatcher);
          // If a RefId has been added to context finder we put it also on a list to check it later
          if (vNewHolder.fMatcher.getClass() == RefIdMatcher.class) {
            if (fRefIdsMatcherFromContext == null)
              fRefIdsMatcherFromContext = new ArrayList<RefIdMatcher>();
            fRefIdsMatcherFromContext.add((RefIdMatcher) vNewHolder.fMatcher);
          }
        }
        // Pushed after attaching, so the analyzer attribute and any nested elements act on this
        // holder.
        fStackHolders.add(vNewHolder);

        // Create analyzer if there is any
        String vTypeAn = pAttributes.getValue("analyzer"); //$NON-NLS-1$
        // The value is a class name, handled as for a nested analyzer element.
        if (vTypeAn != null)
          createAnalyzer(vNewHolder, vTypeAn, pAttributes);
      }
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Placeholders are resolved against the complete id dictionary before the fallbacks are
    // appended, so the fallback check sees the final lists.
    if (pLocalName == TAG_DIFFCONFIG) {
      // On vérifie les matcher qui ont des subRefMatcher car cela ne peut être résolu pendant le fichier de config
      if (fHoldersWithSubRefIds != null) {
        for (MatcherHolder vHolder : fHoldersWithSubRefIds) {
          vHolder.resolveRefMatchers(fMatcherDic);
        }
      }
      // Resolve the RefId matchers added to the context finder
      if (fRefIdsMatcherFromContext != null) {
        for (RefIdMatcher vMatcher : fRefIdsMatcherFromContext) {
          vMatcher.resolveRef(fContextFinder, fMatcherDic);
        }
      }
      // On rajoute le matcher par defaut s'il n'existe pas déjà
      if (isDefaultMatcherNeeded(Node.DOCUMENT_NODE)) {
        fContextFinder.addAnalyzerMatcher(Node.DOCUMENT_NODE, false, new DefaultMatcher(new DocumentAnalyzer()));
      }
      if (isDefaultMatcherNeeded(Node.ELEMENT_NODE)) {
        fContextFinder.addAnalyzerMatcher(Node.ELEMENT_NODE, false, new DefaultMatcher(new EltHomonymAnalyzer()));
      }
      if (isDefaultMatcherNeeded(Node.TEXT_NODE)) {
        fContextFinder.addAnalyzerMatcher(Node.TEXT_NODE, false, new DefaultMatcher(new TextAnalyzer()));
      }
      if (isDefaultMatcherNeeded(Node.COMMENT_NODE)) {
        fContextFinder.addAnalyzerMatcher(Node.COMMENT_NODE, false, new DefaultMatcher(new CommentAnalyzer()));
      }
      if (isDefaultMatcherNeeded(Node.ATTRIBUTE_NODE)) {
        fContextFinder.addAnalyzerMatcher(Node.ATTRIBUTE_NODE, false, new DefaultMatcher(new AttrAnalyzer()));
      }
      if (isDefaultMatcherNeeded(Node.PROCESSING_INSTRUCTION_NODE)) {
        fContextFinder.addAnalyzerMatcher(Node.PROCESSING_INSTRUCTION_NODE, false, new DefaultMatcher(new PIAnalyzer()));
      }
    } else if (pLocalName == "elt" || pLocalName == "eltChild" || pLocalName == "attr" || pLocalName == "attrChild" || pLocalName == "text" || pLocalName == "textChild" || pLocalName == "comment" || pLocalName == "commentChild" || pLocalName == "pi" || pLocalName == "piChild" || pLocalName == "document") {
      // If neither an attribute nor a child element set an analyzer, the node type's default is
      // installed as the holder closes.
      MatcherHolder vHolder = fStackHolders.remove(fStackHolders.size() - 1);
      vHolder.ensureAnalyzerInited();
    } else if (pLocalName == "bag" || pLocalName == "seq" || pLocalName == "alt") {
      // Containers are stacked per holder, so closing one pops from the holder that is still
      // current.
      getCurrentHolder().popContainer();
    } else if (pLocalName == "contextAnalyzers") {
      fInContext = false;
    }
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    // Keeps the resolver in step with the config document's namespace declarations, which
    // parseNames and parseAnalyzerMatcherLast rely on.
    fNsResolver.startPrefixMapping(pPrefix, pUri);
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fNsResolver.endPrefixMapping(pPrefix);
  }

  /** Return true if the context list for this node type does not end with a default matcher. */
  protected boolean isDefaultMatcherNeeded(short pNodeType) {
    // Only the list without the child-only flag is checked, and only the class of its last entry.
    // Example: a context holding just elt name="x" ends in an LNameMatcher, so an
    // EltHomonymAnalyzer fallback is appended; a list already ending in a DefaultMatcher gets
    // nothing.
    List<IAnalyzerMatcher> vList = fContextFinder.getAnalyzers(pNodeType, false);
    if (vList == null)
      return true;
    return vList.get(vList.size() - 1).getClass() != DefaultMatcher.class;
  }

  protected MatcherHolder getCurrentHolder() {
    // Throws IndexOutOfBoundsException when no node-kind element is open, so analyzer, bag, seq
    // and alt are only valid inside one.
    return fStackHolders.get(fStackHolders.size() - 1);
  }

  /** Create & Set the analyzer in the matcher using given type */
  protected void createAnalyzer(MatcherHolder pHolder, String pType, Attributes pAttributes) {
    IDiffAnalyzer vAn = null;
    // First we create the analyzer and ...
    try {
      // A class name is instantiated through its no-argument constructor, while a null type takes
      // the node type's default. A load failure is logged and leaves vAn null.
      if (pType != null) {
        @SuppressWarnings("unchecked")
        Class<IDiffAnalyzer> vC = ClassLoading.forName(pType);
        vAn = vC.getDeclaredConstructor().newInstance();
      } else {
        pHolder.ensureAnalyzerInited();
        vAn = pHolder.fMatcher.getAnalyzer();
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "DiffConfig : analyzer not found : " + pType); //$NON-NLS-1$
    }
    try {
      // ... we set it in the matcher
      ((MatcherAbstract) pHolder.fMatcher).fAnalyzer = vAn;
      // An analyzer that reads its own attributes may return a handler, which is installed for
      // this element's children so it can parse its own nested configuration.
      if (vAn instanceof IDiffAnalyzerInitFromXml) {
        IFragmentSaxHandler vHandler = ((IDiffAnalyzerInitFromXml) vAn).initFromXml(pAttributes, fNsResolver);
        if (vHandler != null) {
          vHandler.initSaxHandlerForChildren(getXMLReader());
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "DiffConfig : analyzer init failed : " + pType); //$NON-NLS-1$
    }
  }
}

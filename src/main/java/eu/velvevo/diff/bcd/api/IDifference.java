package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

import java.util.List;

/**
 * Un différence entre un DiffBTree et un DiffCTree.
 *
 */
public interface IDifference {

  /**
   * NS et prefix standard utilisé pour représenter un IDifference en XML.
   */
  public static final String NS = "velvevo.eu:diff:1.0";
  /**
   * The QNAME_* constants of the nested interfaces hard-code "sd:" instead of using PREFIX, so
   * changing this prefix leaves them out of step with QNAME_DIFF.
   */
  public static final String PREFIX = "sd";

  public static final String LNAME_DIFF = "diff";
  /**
   * Built by concatenation, so QNAME_DIFF is "sd:diff" and follows any change to PREFIX or
   * LNAME_DIFF.
   */
  public static final String QNAME_DIFF = PREFIX + ":" + LNAME_DIFF;

  /**
   * Mode d'expression de la différence.
   */
  public static enum EXpMode {
    /**
     * La différence est (ré)écrite en utilisant le prefix du Xml source.
     */
    prefix,

    /**
     * La différence contient le namespace, qui doit être déclaré quelpart dans l'arbre. Les noms de type qname doivent être exprimé avec le
     * namespace.
     */
    namespace,

    /**
     * Représentation court d'un nom préfixé x:y.
     */
    localName,

    /**
     * Les différences ne contiennent pas les notations préfixées, à l'exception éventuelle du sd:diff
     */
    wildcard
  }

  /**
   * Renvoi une représentation String minimal de la différence.
   *
   * @return A human readable String.
   */
  String toHumanReadable();

  /**
   * Exporte en XML la différence, sous forme BCUD pouvant être interprété pour retrouver le CTree depuis le BTree.
   *
   * @param pWriter
   *          Le flux où écrire la différence en Xml
   * @param pBufferAtts
   *          null ou attributs ajouté au "différence"
   * @param pXpMode
   *          Mode d'expression de la différence
   * @param pOptions
   *          choix du type, choisir un Type + un Token pour exporter n'importe quel arbre C, l'absence de Token signifie
   *          que c'est le même que le type
   * @throws Exception
   */
  void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception;

  /**
   * Tuple de type Add * Insertion d'un nœud (élément ou texte) en CNode dans le BTree.
   */
  public interface IAddNode extends IDifference {

    public static final String LNAME_ADD = "add";
    /**
     * Hard-coded "sd:" plus LNAME_ADD; keep both in step with PREFIX if either changes.
     */
    public static final String QNAME_ADD = "sd:add";

    /**
     * Renvoi le CNode à inséré.
     *
     * @return Le CNode
     */
    IDiffCNode getCNodeToAdd();

    /**
     * Le BNode est sur lequel doit être inséré le CNode (adding)
     *
     * @return Le BNode, peut être null si CNode correspond à la racine de l'arbre
     */
    IDiffBNode getParentInsertBNode();

    /**
     * L'offset inséré dans le BTree, le CNode doit s'insérer après le chemin de BNodes jusqu'à l'offset.
     *
     * Noté que si le CNode correspond à la racine, alors la valeur est 0 : racine d'un arbre c'est comme remplacer les enfants de la racine
     * d'un noeud vide (-1!).
     *
     * @return L'offset dans le BTree.
     */
    int getOffsetInsertion();

    /**
     * Après une remontre dans le contexte, ou tout autre calcul, il se peut que le bNode ou offset change
     *
     * @param pBNode
     * @param pOffset
     */
    IAddNode setInsertionPointInBase(IDiffBNode pBNode, int pOffset);

  }

  /**
   * Tuple de type = Remove * Suppression du BNode correspondant au "CNode" supprimé dans le BNode
   */
  public interface IRemoveNode extends IDifference {
    /**
     * The "sd:" in QNAME_REM repeats PREFIX by hand; a rename of LNAME_REM must be copied into it.
     */
    public static final String LNAME_REM = "rem";
    public static final String QNAME_REM = "sd:rem";

    /**
     * Renvoi le BNode à supprimer
     *
     * @return Le BNode
     */
    IDiffBNode getBNodeToRemove();
  }

  /**
   * Tuple de type mixte : Remove + Add * Remplacement du BNode correspondant au "CNode" à supprimé dans le BNode * Insertion (ici deuxième
   * OP) du CNode à la position du BNode à supprimé...
   *
   * L'insertion du nouveau CNode est donc définie par le point d'insertion du BNode supprimé.
   */
  public interface IReplaceNode extends IDifference {

    /**
     * QNAME_REPLACE is LNAME_REPLACE written out with the "sd:" prefix, not derived from it.
     */
    public static final String LNAME_REPLACE = "replace";
    public static final String QNAME_REPLACE = "sd:replace";

    /**
     * Renvoi le BNode à supprimé
     *
     * @return Le BNode correspond à la suppression du child à remplacer
     */
    IDiffBNode getBNodeToRemove();

    /**
     * Renvoi le CNode à insérer à la place
     *
     * @return L'Element correspondant à la balise à remplacer, et dont la position d'insertion est donc celle du BNode à remplacer (comme
     *         pour IAddNode)
     */
    IDiffCNode getCNodeToAdd();

  }

  /**
   * Tuple de type Update * Update de l'information textuelle contenu dans CNode via le BNode contentValueTxt
   */
  public interface IUpdateValue extends IDifference {

    /**
     * QNAME_VAL repeats LNAME_VAL with a literal "sd:" prefix; edit the pair together.
     */
    public static final String LNAME_VAL = "val";
    public static final String QNAME_VAL = "sd:val";

    /**
     * Le noeud textuel.
     *
     * @return Le bNode contenant la valeur textuelle impactée
     */
    IDiffBNode getBNodeText();

    /**
     * La nouvelle valeur de remplacement
     * @return Une String correspondant à l'information textuelle contenu dans la différence
     */
    String getNewText();

  }



  /**
   * Tuple de type Update Insertion dans le texte du même BNode via un CNode de type texte à la position spécifiée
   */
  public interface IInsText extends IDifference {

    /**
     * Insertion and deletion in text use two element names, "ins" and "del", each with its own
     * hand-written qualified form.
     */
    public static final String LNAME_INS = "ins";
    public static final String QNAME_INS = "sd:ins";


    /**
     * Le noeud textuel.
     *
     * @return Le bNode contenant la valeur textuelle impactée
     */
    IDiffBNode getBNodeText();

    /**
     * Exprimé en offset le point d'insertion calculée à partir de la racine de l'arbre pour le texte.
     *
     * @return L'offset d'insertion.
     */
    int getInsertedOffset();

    /**
     * Le texte ajouté au point d'insersionOffset.
     *
     * @return Le texte à insérer.
     */
    String getInsertedText();





  }


  /**
   * Tuple de type Update Suppression dans le texte du même BNode via un CNode sans texte à la position spécifiée
   */
  public interface IDelText extends IDifference {


    /**
     * The offsets returned for this element form a half-open range: getStartDelete() is included
     * and getEndDelete() is not, so deleting characters 2 to 4 gives start 2 and end 5.
     */
    public static final String LNAME_DEL = "del";
    public static final String QNAME_DEL = "sd:del";

    /**
     * Le noeud textuel.
     *
     * @return Le bNode contenant la valeur textuelle impactée
     */
    IDiffBNode getBNodeText();

    /**
     * Exprimé en offset le point de début du texte à supprimé
     *
     * @return L'offset de début de suppression.
     */
    int getStartDelete();

    /**
     * Exprimé en offset le point de fin du texte à supprimé (exclu)
     *
     * @return L'offset de fin de suppression.
     */
    int getEndDelete();

  }

  /**
   * Tuple de type Update based on DeltaEncoding of changes
   */
  public interface IUpdateValueDelta extends IDifference {

    /**
     * Unlike "val", which carries the whole new text, this element carries a list of
     * StringDiff.Diff entries applied to the existing text of the BNode.
     */
    public static final String LNAME_DELTA = "delta";
    public static final String QNAME_DELTA = "sd:delta";


    /**
     * Le noeud textuel.
     *
     * @return Le bNode contenant la valeur textuelle impactée
     */
    IDiffBNode getBNodeText();

    /**
     * Le détails du delta calculé
     * @return une liste de StringDiff
     */
    List<StringDiff.Diff> getDeltas();

  }


  /**
   * Tuple de type Rename BNode objet : BNode de type Element (balise). CNode objet : CNode de type ElementType.
   *
   * Mise à jour incrémentale basée sur l'opérateur : Rename(C->B)<>Rename(B->C)
   */
  public interface IRenameNode extends IDifference {

    /**
     * QNAME_RENAME is written out as "sd:" plus LNAME_RENAME; both must change together.
     */
    public static final String LNAME_RENAME = "rename";
    public static final String QNAME_RENAME = "sd:rename";

    /**
     * Renvoi le BNode à renommer.
     *
     * @return Le BNode
     */
    IDiffBNode getBNodeToRename();

    /**
     * Renvoi le CNode "À rename"
     *
     * @return le cNode de type ElementType
     */
    IDiffCNode getRenamedCNode();

  }

  /**
   * Tuple de type "Update attribut" Classe l'état EQ //pas de diff d'attribut (et cAtt des 2 cotés c'est des id) EDIT=> (BAtt, CAtt) val eq
   * => Update Val (BAtt x CAtt) adr eq (BAtt x CAtt) adr diff = > No chemin delete/add sur les chemins IN, OUT l'attribut x de même id
   *
   * Insertion de l'attribut dans BNode d'un CNode à la position positionCNode du cAttr
   */
  public interface IUpdateAttr extends IDifference {

    /**
     * QNAME_ATTR repeats LNAME_ATTR with a literal "sd:" prefix.
     */
    public static final String LNAME_ATTR = "attr";
    public static final String QNAME_ATTR = "sd:attr";

    /**
     * Renvoi le BNode concerné (qui doit conservé le même id d'attribut)
     *
     * @return Le BNode concerné
     */
    IDiffBNode getBElt();

    /**
     * L'attribut du BNode n'est pas nécessairement à la même position que récupéré depuis la position du cAttr (avec les calculs
     * d'offsets)
     *
     * @return Le BNode de l'attribut à conserver connaissant le BNode et le cAttr (pour son id)
     */
    IDiffBNode getBAttr();

    /**
     * L'attribut à insérer à la position positionCNode dans le nœud concerné,
     *
     * @return Le CNode de type Attribut à insérer
     */
    IDiffCNode getCAttr();

  }



  /**
   * Tuple de type "Update Mixed-content" Classe l'état Mutli objet dans un DiffConvert :
   *
   */
  public interface IUpdateMixCt extends IDifference {


    /**
     * "mixCt" names the enclosing mixed-content difference; the mc* names that follow are the
     * names of its finer operations.
     */
    public static final String LNAME_MIXCT = "mixCt";
    public static final String QNAME_MIXCT = "sd:mixCt";


    /**
     * Each mc* pair below follows the same rule: the qualified name is "sd:" followed by the local
     * name, written by hand.
     */
    public static final String LNAME_MCINS = "mcIns";
    public static final String QNAME_MCINS = "sd:mcIns";

    public static final String LNAME_MCDEL = "mcDel";
    public static final String QNAME_MCDEL = "sd:mcDel";

    public static final String LNAME_MCWRAP = "mcWrap";
    public static final String QNAME_MCWRAP = "sd:mcWrap";

    /**
     * Unwrapping is split into a start element and an end element, so the two names are expected
     * to be used as a pair.
     */
    public static final String LNAME_MCUNWRAPSTART = "mcUnwrapStart";
    public static final String QNAME_MCUNWRAPSTART = "sd:mcUnwrapStart";

    public static final String LNAME_MCUNWRAPEND = "mcUnwrapEnd";
    public static final String QNAME_MCUNWRAPEND = "sd:mcUnwrapEnd";



    /**
     * Only the end of a move has a name here; no start name sits beside it, unlike the unwrap
     * pair.
     */
    public static final String LNAME_MCMOVEEND = "mcMoveEnd";
    public static final String QNAME_MCMOVEEND = "sd:mcMoveEnd";


    /**
     * L'Element d'équivalence
     */
    IDiffBNode getBElt();

  }

}

package eu.velvevo.diff.bcd.utils;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

import java.util.LinkedList;
import java.util.List;

/**
 * Service de diff entre deux chaines, délégué à DiffMatchPatch (sans timeout : les résultats sont reproductibles).
 */
public class StringDiff {

  /** Type d'une opération de diff. */
  public static enum Operation {
    DELETE, INSERT, EQUAL
  }

  /** Une opération de diff et son texte. */
  public static class Diff {
    public Operation operation;
    public String text;

    public Diff(Operation pOperation, String pText) {
      operation = pOperation;
      text = pText;
    }

    @Override
    public String toString() {
      return operation + ":" + text;
    }
  }

  protected DiffMatchPatch fDmp = new DiffMatchPatch();

  public StringDiff() {
    // A timeout of 0 means no time limit, so the same inputs always give the same diffs. Large
    // texts can take unbounded time.
    fDmp.diffTimeout = 0;
  }

  /** Calcule les différences pour passer de pText1 à pText2. */
  public LinkedList<Diff> diff_main(String pText1, String pText2) {
    return fromDmp(fDmp.diffMain(pText1, pText2));
  }

  /** Réduit les différences à des éléments sémantiquement significatifs (sur place). */
  public void diff_cleanupSemantic(LinkedList<Diff> pDiffs) {
    // The library cleans up its own list in place, so the result is copied back into the caller's
    // list.
    LinkedList<DiffMatchPatch.Diff> vDmpDiffs = toDmp(pDiffs);
    fDmp.diffCleanupSemantic(vDmpDiffs);
    pDiffs.clear();
    pDiffs.addAll(fromDmp(vDmpDiffs));
  }

  /** Distance de Levenshtein : nombre de caractères insérés, supprimés ou substitués. */
  public int diff_levenshtein(List<Diff> pDiffs) {
    // The distance is computed by the library on a converted copy, so pDiffs is left unchanged.
    return fDmp.diffLevenshtein(toDmp(pDiffs));
  }

  /**
   * Elargit chaque changement aux mots entiers (lettres et chiffres) qu'il touche : la part du mot qui était dans les égalités voisines passe
   * dans la suppression et dans l'insertion.
   */
  public LinkedList<Diff> diff_wrapWord(LinkedList<Diff> pDiffs) {
    LinkedList<Diff> vResult = new LinkedList<>();
    StringBuilder vDel = new StringBuilder();
    StringBuilder vIns = new StringBuilder();
    String vEqual = "";
    // Example: "the ca", -"t", +"r", "s run" gives "the ", -"cats", +"cars", " run".
    for (Diff vDiff : pDiffs) {
      switch (vDiff.operation) {
      case DELETE:
        vDel.append(vDiff.text);
        break;
      case INSERT:
        vIns.append(vDiff.text);
        break;
      case EQUAL:
        // Equalities met before any pending change are simply concatenated.
        if (vDel.length() == 0 && vIns.length() == 0) {
          vEqual += vDiff.text;
          break;
        }
        vEqual = wrapStart(vEqual, vDel, vIns);
        // La fin du mot touché passe dans le changement.
        String vText = vDiff.text;
        int vEnd = 0;
        if (vText.length() > 0 && isWordChar(vText.charAt(0))
            && ((vDel.length() > 0 && isWordChar(vDel.charAt(vDel.length() - 1))) || (vIns.length() > 0 && isWordChar(vIns.charAt(vIns.length() - 1))))) {
          while (vEnd < vText.length() && isWordChar(vText.charAt(vEnd)))
            vEnd++;
          vDel.append(vText, 0, vEnd);
          vIns.append(vText, 0, vEnd);
        }
        // An equality made only of word characters, or an empty one, is fully absorbed. The change
        // then merges with the following one.
        if (vEnd == vText.length())
          break; // égalité absorbée : le changement continue avec le suivant.
        vEqual = wrapStart(vEqual, vDel, vIns); // la fin absorbée peut faire commencer le changement par un mot.
        flush(vResult, vEqual, vDel, vIns);
        // What is left of the equality after the word end stays pending, since the next change may
        // take its start.
        vEqual = vText.substring(vEnd);
      }
    }
    // A change at the end of the list still needs the start of its word taken from the pending
    // equality.
    vEqual = wrapStart(vEqual, vDel, vIns);
    flush(vResult, vEqual, vDel, vIns);
    return vResult;
  }

  /** Le début du mot touché par le changement passe de l'égalité au changement ; renvoie le reste de l'égalité. */
  protected static String wrapStart(String pEqual, StringBuilder pDel, StringBuilder pIns) {
    // Words are widened only if the equality ends in a word character and the deletion or the
    // insertion starts with one.
    if (pEqual.length() == 0 || !isWordChar(pEqual.charAt(pEqual.length() - 1)))
      return pEqual;
    if (!(pDel.length() > 0 && isWordChar(pDel.charAt(0))) && !(pIns.length() > 0 && isWordChar(pIns.charAt(0))))
      return pEqual;
    int vStart = pEqual.length();
    while (vStart > 0 && isWordChar(pEqual.charAt(vStart - 1)))
      vStart--;
    // The same prefix goes into both sides, so the deletion still gives the old text and the
    // insertion the new one.
    pDel.insert(0, pEqual, vStart, pEqual.length());
    pIns.insert(0, pEqual, vStart, pEqual.length());
    return pEqual.substring(0, vStart);
  }

  /**
   * Parts are emitted as equality, deletion, insertion, and empty ones are left out. pEqual is not
   * cleared here; the caller reassigns it.
   */
  protected static void flush(LinkedList<Diff> pResult, String pEqual, StringBuilder pDel, StringBuilder pIns) {
    if (pEqual.length() > 0)
      pResult.add(new Diff(Operation.EQUAL, pEqual));
    if (pDel.length() > 0)
      pResult.add(new Diff(Operation.DELETE, pDel.toString()));
    if (pIns.length() > 0)
      pResult.add(new Diff(Operation.INSERT, pIns.toString()));
    pDel.setLength(0);
    pIns.setLength(0);
  }

  protected static boolean isWordChar(char pChar) {
    // Underscore and apostrophe are not word characters, so "l'arbre" holds two words.
    return Character.isLetterOrDigit(pChar);
  }

  protected static LinkedList<Diff> fromDmp(List<DiffMatchPatch.Diff> pDiffs) {
    LinkedList<Diff> vResult = new LinkedList<>();
    for (DiffMatchPatch.Diff vDiff : pDiffs)
      vResult.add(new Diff(Operation.valueOf(vDiff.operation.name()), vDiff.text));
    return vResult;
  }

  protected static LinkedList<DiffMatchPatch.Diff> toDmp(List<Diff> pDiffs) {
    LinkedList<DiffMatchPatch.Diff> vResult = new LinkedList<>();
    for (Diff vDiff : pDiffs)
      vResult.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.valueOf(vDiff.operation.name()), vDiff.text));
    return vResult;
  }
}

/*
 * Small working replacement of the maker's xml xpath library, written from this project's calls
 * only.
 */
package eu.velvevo.xml.xpath.functions;

/**
 * White space normalization.
 */
public class FuncNormalizeSpace {

  /**
   * Turns every run of XML white space (space, tab, CR, LF) into one space, and removes the
   * leading / trailing one when asked.
   */
  public static String fixWhiteSpace(String pStr, boolean pTrimStart, boolean pTrimEnd) {
    if (pStr == null) return null;
    StringBuilder vSb = new StringBuilder(pStr.length());
    boolean vInSpace = false;
    for (int vI = 0; vI < pStr.length(); vI++) {
      char vC = pStr.charAt(vI);
      if (vC == ' ' || vC == '\t' || vC == '\r' || vC == '\n') {
        if (!vInSpace) vSb.append(' ');
        vInSpace = true;
      } else {
        vSb.append(vC);
        vInSpace = false;
      }
    }
    int vStart = pTrimStart && vSb.length() > 0 && vSb.charAt(0) == ' ' ? 1 : 0;
    int vEnd = vSb.length();
    if (pTrimEnd && vEnd > vStart && vSb.charAt(vEnd - 1) == ' ') vEnd--;
    return vSb.substring(vStart, vEnd);
  }
}

/*
 * Small working replacement of the maker's commons library, written from this project's calls
 * only.
 */
package eu.velvevo.commons.util.lang;

/**
 * Reads option values.
 */
public class Options {

  /** False for null, "", "false", "0", "no" and "off" (any case); true otherwise. */
  public static boolean isTrue(String pValue) {
    if (pValue == null) return false;
    return !(pValue.isEmpty() || pValue.equalsIgnoreCase("false") || pValue.equals("0")
        || pValue.equalsIgnoreCase("no") || pValue.equalsIgnoreCase("off"));
  }
}

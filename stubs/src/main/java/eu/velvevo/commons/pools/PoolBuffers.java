/*
 * Small working replacement of the maker's commons library, written from this project's calls
 * only.
 */
package eu.velvevo.commons.pools;

/**
 * Hands out string builders (no pooling).
 */
public class PoolBuffers {

  /** Returns an empty builder. */
  public static StringBuilder popStringBuilder() {
    return new StringBuilder();
  }

  /** Returns the text of the builder. */
  public static String getStringAndFreeStringBuilder(StringBuilder pSb) {
    return pSb.toString();
  }
}

/*
 * Small working replacement of the maker's xml utils library, written from this project's calls
 * only.
 */
package eu.velvevo.xml.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of in-scope prefix bindings. The default namespace prefix is "".
 */
public class SaxNsResolver {

  protected final List<String> fPrefixes = new ArrayList<>();

  protected final List<String> fUris = new ArrayList<>();

  /** Binds the prefix to the uri. */
  public void startPrefixMapping(String pPrefix, String pUri) {
    fPrefixes.add(pPrefix == null ? "" : pPrefix);
    fUris.add(pUri == null ? "" : pUri.intern());
  }

  /** Removes the latest binding of the prefix. */
  public void endPrefixMapping(String pPrefix) {
    int vIdx = find(pPrefix);
    if (vIdx >= 0) {
      fPrefixes.remove(vIdx);
      fUris.remove(vIdx);
    }
  }

  /** The interned uri bound to the prefix, or null when it is unbound or bound to "". */
  public String getNsForPrefix(String pPrefix) {
    int vIdx = find(pPrefix);
    if (vIdx < 0) return null;
    String vUri = fUris.get(vIdx);
    return vUri.isEmpty() ? null : vUri;
  }

  /** The uri of the prefix found in pQName between pStart and pSep. */
  public String getNsForQname(String pQName, int pStart, int pSep) {
    return getNsForPrefix(pQName.substring(pStart, pSep));
  }

  private int find(String pPrefix) {
    String vPrefix = pPrefix == null ? "" : pPrefix;
    for (int vI = fPrefixes.size() - 1; vI >= 0; vI--) {
      if (fPrefixes.get(vI).equals(vPrefix)) return vI;
    }
    return -1;
  }
}

/*
 * Small working replacement of the maker's commons library, written from this project's calls
 * only.
 */
package eu.velvevo.commons.util.lang;

/**
 * Loads classes by name.
 */
public class ClassLoading {

  /** Loads a class with the thread context class loader, then with Class.forName. */
  @SuppressWarnings("unchecked")
  public static <T> Class<T> forName(String pName) throws ClassNotFoundException {
    ClassLoader vLoader = Thread.currentThread().getContextClassLoader();
    if (vLoader != null) {
      try {
        return (Class<T>) Class.forName(pName, true, vLoader);
      } catch (ClassNotFoundException e) {
        // Falls back below.
      }
    }
    return (Class<T>) Class.forName(pName);
  }
}

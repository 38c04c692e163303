/*
 * Small working replacement of the maker's commons library, written from this project's calls
 * only.
 */
package eu.velvevo.commons.util.lang;

/**
 * Unchecked exception of the library.
 */
public class ScException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ScException(String pMessage) {
    super(pMessage);
  }

  public ScException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}

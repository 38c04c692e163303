/*
 * Small working replacement of the maker's commons library, written from this project's calls
 * only.
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Reports errors on System.err.
 */
public class LogMgr {

  /** Prints the message. */
  public static void publishException(String pMessage) {
    System.err.println(pMessage);
  }

  /** Prints the message and the stack trace of the error. */
  public static void publishException(Throwable pError, String pMessage) {
    System.err.println(pMessage);
    if (pError != null) pError.printStackTrace();
  }

  /** Wraps the error in an unchecked exception with the message. */
  public static ScException wrapMessage(Throwable pError, String pMessage) {
    return new ScException(pMessage, pError);
  }
}

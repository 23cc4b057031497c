/*
 * Exception type that this package's evaluator throws, carrying a message and its cause.
 */
package org.solletra.el;

/**
 * 表达式语言异常
 */
public class ELException extends javax.servlet.jsp.el.ELException {
  public ELException(String message, Throwable cause) {
    super(message, cause);
  }
}

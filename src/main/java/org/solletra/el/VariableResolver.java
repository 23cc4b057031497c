/*
 * Variable lookup for expressions, narrowed to throw this package's ELException.
 */
package org.solletra.el;

/**
 * 表达式中的变量取值
 */
public interface VariableResolver extends javax.servlet.jsp.el.VariableResolver {
  public Object resolveVariable(String name) throws ELException;
}

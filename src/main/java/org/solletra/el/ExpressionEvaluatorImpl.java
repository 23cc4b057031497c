/*
 * Evaluates JSP expression-language text through the commons-el evaluator and rethrows its
 * failures as this package's ELException.
 */
package org.solletra.el;

/**
 * JSP 2.0表达式语言求值（commons-el），错误统一抛出org.solletra.el.ELException
 */
public class ExpressionEvaluatorImpl extends org.apache.commons.el.ExpressionEvaluatorImpl {

  public Object evaluate(String expression, Class expectedType,
      javax.servlet.jsp.el.VariableResolver resolver,
      javax.servlet.jsp.el.FunctionMapper functions) throws ELException {
    try {
      return super.evaluate(expression, expectedType, resolver, functions);
    } catch (ELException e) {
      throw e;
    } catch (javax.servlet.jsp.el.ELException e) {
      throw new ELException(e.getMessage(), e);
    }
  }

  /**
   * 对含有${...}的文本求值，结果为字符串
   */
  public Object evaluateMixed(String text, Class expectedType, VariableResolver resolver,
      FunctionMapper functions) throws ELException {
    // Always evaluates to String, whatever expectedType is passed.
    return evaluate(text, String.class, resolver, functions);
  }
}

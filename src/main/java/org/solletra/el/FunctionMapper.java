package org.solletra.el;

/**
 * 表达式中的函数 prefix:name 对应的静态方法
 */
public interface FunctionMapper extends javax.servlet.jsp.el.FunctionMapper {
}

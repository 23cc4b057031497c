/*
 * Evaluates EL expressions with ExpressionEvaluatorImpl, using this object as the default variable
 * resolver and function mapper. Variables passed to run or runString are merged into one map kept
 * by the instance, so they stay visible to later calls, and a later value replaces an earlier one
 * with the same name. The run methods return the evaluated object. The runString methods call
 * evaluateMixed for text with embedded ${...} parts and cast the result to String. Where a
 * resolver or mapper argument is null, this instance is used instead.
 */
package org.solletra.rule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.solletra.el.ELException;
import org.solletra.el.ExpressionEvaluatorImpl;
import org.solletra.el.FunctionMapper;
import org.solletra.el.VariableResolver;

public class ScriptUtil implements FunctionMapper, VariableResolver {
    /**
     * Maps no function for any prefix and name, so expressions can call functions only when a
     * separate FunctionMapper is passed in.
     */
    public Method resolveFunction(String prefix, String name) {
        return null;
    }

    public Object resolveVariable(String name) throws ELException {
        // A name that was never set yields null from the map.
        return variableMap.get(name);
    }

    public void setVariable(String name, Object value) throws ELException {
        variableMap.put(name, value);
    }

    /**
     * Filled by every overload that takes a HashMap and never cleared, so values carry over
     * between calls.
     */
    Map             variableMap = null;
    ExpressionEvaluatorImpl  evaluator = null;

    public ScriptUtil() {
        evaluator = new ExpressionEvaluatorImpl();
        variableMap = new HashMap();
    }
    
    public Object run(String express) throws Exception {
    	return run(express, null);
    }

    public Object run(String express, HashMap variables) throws Exception {
        if (variables != null) variableMap.putAll(variables);
        return evaluator.evaluate(express, Object.class, this, this);
    }

    public Object run(String express, HashMap variables, FunctionMapper functionMapper) throws Exception { 
        if (variables != null) variableMap.putAll(variables);
        return evaluator.evaluate(express, Object.class, this, functionMapper == null ? this: functionMapper);
    }
    
    /**
     * Does not touch variableMap; a non-null resolver replaces the map entirely for this call.
     */
    public Object run(String express, VariableResolver variableResolver, FunctionMapper functionMapper) throws Exception {   
        return evaluator.evaluate(express, Object.class, variableResolver == null ? this : variableResolver, functionMapper == null ? this: functionMapper);
    }

    public String runString(String express, HashMap variables) throws ELException {
        if (variables != null) variableMap.putAll(variables);
        // A result that is not a String makes the cast throw ClassCastException.
        return (String)evaluator.evaluateMixed(express, Object.class, this, this);
    }
    
    public String runString(String express) throws ELException {
    	return runString(express, null);
    }

    public String runString(String express, HashMap variables, FunctionMapper functionMapper) throws ELException {
        if (variables != null) variableMap.putAll(variables);
        return (String)evaluator.evaluateMixed(express, Object.class, this, functionMapper == null ? this: functionMapper);
    }
    
    public String runString(String express, VariableResolver variableResolver, FunctionMapper functionMapper) throws ELException {   
        return (String)evaluator.evaluateMixed(express, Object.class, variableResolver == null ? this : variableResolver, functionMapper == null ? this: functionMapper);
    }

    public static void main(String[] args) throws Exception {
        ScriptUtil me = new ScriptUtil();
        HashMap map= new HashMap();
        map.put("a1","test");
        map.put("a2","aaaa");
        // a3 is not in the map, so its lookup returns null.
        System.err.println(me.runString("测试${a1}, ${a2}, ${a3}", map));
    }

}

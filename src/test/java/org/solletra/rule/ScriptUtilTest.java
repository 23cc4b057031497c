/*
 * Checks ScriptUtil's evaluation of ${...} expressions. runString fills a text template and turns
 * unknown variables into empty text, while run returns the typed value of a single expression.
 * Both accept a FunctionMapper for prefixed function calls, and malformed expressions must end in
 * ELException.
 */
package org.solletra.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Test;
import org.solletra.el.ELException;
import org.solletra.el.FunctionMapper;

public class ScriptUtilTest {

  /**
   * Public, static and taking one String, so the mapper below can find it by reflection as
   * p:twice.
   */
  public static String twice(String s) {
    return s + s;
  }

  @Test
  public void runStringFillsTemplateFromVariables() throws Exception {
    HashMap map = new HashMap();
    map.put("a1", "test");
    map.put("a2", "aaaa");
    assertEquals("测试test, aaaa, ", new ScriptUtil().runString("测试${a1}, ${a2}, ${a3}", map));
  }

  @Test
  public void runEvaluatesToTypedValues() throws Exception {
    ScriptUtil su = new ScriptUtil();
    HashMap map = new HashMap();
    map.put("a", new Integer(3));
    map.put("b", Boolean.TRUE);
    HashMap m = new HashMap();
    m.put("key", "v");
    map.put("m", m);
    map.put("x", "");
    // Integer arithmetic comes back as a Long: 3 + 3 * 2 = 9.
    assertEquals(new Long(9), su.run("${a + 3 * 2}", map));
    assertEquals(Boolean.TRUE, su.run("${a > 1 && b}", map));
    // empty is true for an empty string.
    assertEquals(Boolean.TRUE, su.run("${empty x}", map));
    assertEquals("v", su.run("${m.key}", map));
  }

  @Test
  public void functionMapperResolvesPrefixedFunction() throws Exception {
    FunctionMapper fm = new FunctionMapper() {
      public Method resolveFunction(String prefix, String name) {
        try {
          // Only prefix p resolves; any other prefix or an unknown name gives null.
          return "p".equals(prefix) ? ScriptUtilTest.class.getMethod(name, new Class[] {String.class}) : null;
        } catch (NoSuchMethodException e) {
          return null;
        }
      }
    };
    HashMap map = new HashMap();
    map.put("x", "ab");
    assertEquals("abab", new ScriptUtil().run("${p:twice(x)}", map, fm));
    assertEquals("[abab]", new ScriptUtil().runString("[${p:twice(x)}]", map, fm));
  }

  @Test
  public void malformedExpressionEndsInELException() throws Exception {
    try {
      new ScriptUtil().run("${a + }", new HashMap());
      fail();
    } catch (ELException e) {
    }
    try {
      new ScriptUtil().runString("x${(}", new HashMap());
      fail();
    } catch (ELException e) {
    }
  }
}

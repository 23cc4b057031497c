/*
 * Tests ServiceLocator lookups against a JNDI context that is a proxy over the static names map.
 * The system property makes new initial contexts come from MapContextFactory. The map is filled
 * before the locator is asked for a data source, a URL, a boolean and a string. Missing names
 * expose the locator's error messages.
 */
package org.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.junit.Test;

/** JNDI is the container's part: this test plays the container with a map-backed context. */
public class ServiceLocatorTest {
  /**
   * Shared by every context the factory makes, so the entries the test puts here are what each
   * lookup sees.
   */
  static Map names = new HashMap();

  public static class MapContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable env) {
      return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
          new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
              // Only lookup is answered; every other Context method returns null.
              if (!m.getName().equals("lookup")) return null;
              Object o = names.get(String.valueOf(a[0]));
              // An absent name raises NameNotFoundException, as a real context would.
              if (o == null) throw new NameNotFoundException(String.valueOf(a[0]));
              return o;
            }
          });
    }
  }

  @Test
  public void looksUpEnvironmentEntries() throws Exception {
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MapContextFactory.class.getName());
    DataSource ds = (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(),
        new Class[] {DataSource.class}, new InvocationHandler() {
          public Object invoke(Object p, Method m, Object[] a) { return null; }
        });
    Context env = new MapContextFactory().getInitialContext(null);
    // Registers the context itself under java:comp/env, so a lookup of that name followed by a
    // lookup of an entry inside it reads the same map.
    names.put("java:comp/env", env);
    names.put("jdbc/asdb", ds);
    names.put("url/site", new URL("http://localhost/"));
    names.put("flag", Boolean.TRUE);
    names.put("name", "值");
    ServiceLocator sl = ServiceLocator.getInstance();
    assertSame(ds, sl.getDataSource("jdbc/asdb"));
    names.remove("jdbc/asdb");
    // Still returns ds after the entry is removed, which shows the locator caches a data source
    // after its first lookup.
    assertSame(ds, sl.getDataSource("jdbc/asdb"));
    assertEquals(new URL("http://localhost/"), sl.getUrl("url/site"));
    assertTrue(sl.getBoolean("flag"));
    assertEquals("值", sl.getString("name"));
    try {
      sl.getString("missing");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().startsWith("命名异常："));
    }
    try {
      sl.getDataSource("jdbc/none");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().indexOf("jdbc/none没有找到") != -1);
    }
  }
}

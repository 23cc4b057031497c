/*
 * Keeps one process-wide JNDI InitialContext, created in a static initializer, and resolves
 * resources through it. DataSources are looked up under java:comp/env and cached by name in a
 * synchronized map, so repeat requests skip JNDI. URL, Boolean and String entries are looked up on
 * every call, using the name exactly as given.
 */
package org.db;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ServiceLocator
{
  private Context ic;
  private Map cache;
  private static ServiceLocator me;

  /**
   * Any failure creating the context becomes ExceptionInInitializerError, so class initialization
   * fails and getInstance can never return.
   */
  static
  {
    try
    {
      me = new ServiceLocator();
    } catch (Exception se)
    {

      se.printStackTrace(System.err);
      throw new ExceptionInInitializerError(se);
    }
  }

  private ServiceLocator() throws Exception {
    try
    {
      ic = new InitialContext();
      cache = Collections.synchronizedMap(new HashMap());
    } catch (NamingException ne) {
      throw new Exception("命名异常：" + ne.toString());
    }catch (Exception e){
    	throw new Exception(e);
    }
  }

  public static ServiceLocator getInstance()
  {
    return me;
  }

  public DataSource getDataSource(String dataSourceName) throws Exception
  {
    DataSource dataSource = null;
    try
    {
      // The map is synchronized per call but not across this check and the put. Two threads that
      // miss at the same time both look the name up, and the later put wins.
      if (cache.containsKey(dataSourceName))
      {

        dataSource = (DataSource) cache.get(dataSourceName);
      } else
      {
        Context ctx = (Context) ic.lookup ("java:comp/env");
        dataSource = (DataSource) ctx.lookup (dataSourceName);
          cache.put(dataSourceName, dataSource);
      }

    } catch (NamingException ne)
    {
      // A ClassCastException from a binding that is not a DataSource falls to the next catch,
      // whose message carries the exception class name.
      throw new Exception("ServiceLocator::getDataSource()命名异常："+dataSourceName+"没有找到，异常是。"+ne.toString());
    } catch (Exception e)
    {
      throw new Exception("ServiceLocator::getDataSource()未知的异常，"+e.getClass().getName()+"."+e.toString());
    }


    return dataSource;
  }

  public URL getUrl(String envName) throws Exception {
    URL url=null;
    try
   {
     url=(URL) ic.lookup(envName);

    } catch (NamingException ne) {
      throw new Exception("命名异常：" + ne.toString());
    }catch (Exception e){
    	throw new Exception(e);
    }
    return url;
  }

  /**
   * The name must be bound to a Boolean. A wrong type is wrapped in Exception, while a null
   * binding throws NullPointerException from booleanValue outside the try.
   */
  public boolean getBoolean(String envName) throws Exception {
    Boolean bool=null;
    try
   {
     bool=(Boolean) ic.lookup(envName);

    } catch (NamingException ne) {
      throw new Exception("命名异常：" + ne.toString());
    }catch (Exception e){
    	throw new Exception(e);
    }
    return bool.booleanValue();
  }

  public String getString(String envName) throws Exception {
    String envEntry=null;
    try
   {
     envEntry=(String) ic.lookup(envName);

    } catch (NamingException ne) {
      throw new Exception("命名异常：" + ne.toString());
    }catch (Exception e){
    	throw new Exception(e);
    }
    return envEntry;
  }
}

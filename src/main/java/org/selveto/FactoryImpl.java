package org.selveto;

import java.util.HashMap;
import java.util.Map;

import org.obvevo.DAOParent;
import org.solletra.IDelegate;
import org.sydetix.AppException;

/**
 * 工厂处理类
 */
public abstract class FactoryImpl {

  /**数据访问层实例
   *
   */
  private static  Map daoCache = new HashMap();

  private static  Map cmdCache = new HashMap();

  /**业务逻辑层实例
   *
   */
  private static  Map delCache = new HashMap();

  /** 其它层实例
   *
   */
  private static  Map othCache = new HashMap();

  /**
   * 获取数据访问层实例
   * @param daoClass :数据访问层实例名
   * @return DAOParent :数据访问层实例
   * @throws AppException
   *
   */
  public static DAOParent produceDAO(String daoClass) throws AppException {
    // Each produce method returns one shared instance per cache key. The class needs an accessible
    // no-argument constructor for newInstance().
    DAOParent dao=null;
    if(daoCache.containsKey(getClsName(daoClass))) {
      return (DAOParent)daoCache.get(getClsName(daoClass));
    }
      try {
      dao = (DAOParent) Class.forName(daoClass).newInstance();
    }
    catch (ClassNotFoundException ex) {
      // All three factories use the same codes: 1 means the class was not found, 2 means the
      // constructor is not accessible, 3 means the class cannot be instantiated.
      throw new AppException(1, ex);
    }
    catch (IllegalAccessException ex1) {
      throw new AppException(2, ex1);
    }
    catch (InstantiationException ex2) {
      throw new AppException(3, ex2);
    }
    // An instance is cached only after it was created, so a failing name is tried again on the
    // next call.
    daoCache.put(getClsName(daoClass),dao);
    return dao;
  }

  /**
   * 获取业务逻辑层实例
   * @param delClass :业务逻辑层实例名
   * @return IDelegate :业务逻辑层实例
   * @throws AppException
   *
   */
  public static IDelegate produceDEL(String delClass) throws AppException {
    IDelegate delegate=null;
    if(delCache.containsKey(getClsName(delClass))) {
      return (IDelegate)delCache.get(getClsName(delClass));
    }
    try {
      delegate = (IDelegate) Class.forName(delClass).newInstance();
    }
    catch (ClassNotFoundException ex) {
      throw new AppException(1, ex);
    }
    catch (IllegalAccessException ex1) {
      throw new AppException(2, ex1);
    }
    catch (InstantiationException ex2) {
      throw new AppException(3, ex2);
    }
    delCache.put(getClsName(delClass),delegate);
    return delegate;
  }

  /**
   * 获取其它层实例
   * @param cls :其它层实例名
   * @return Object :其它层实例
   * @throws AppException
   */
  public static Object produce(String cls) throws AppException {
    Object o=null;
    if(othCache.containsKey(getClsName(cls))) {
      return othCache.get(getClsName(cls));
    }
    try {
      o = Class.forName(cls).newInstance();
    }
    catch (ClassNotFoundException ex) {
      throw new AppException(1, ex);
    }
    catch (IllegalAccessException ex1) {
      throw new AppException(2, ex1);
    }
    catch (InstantiationException ex2) {
      throw new AppException(3, ex2);
    }
    othCache.put(getClsName(cls), o);
    return o;
  }
  
  /**
   * 缓存键：从最后一个"."起的类名部分
   */
  private static String getClsName(String name){
  	if(name==null) return null;
  	// The key keeps the leading dot, so "org.obvevo.UserDAO" becomes ".UserDAO". Classes with the
  	// same simple name in different packages share one entry. A name without a dot is its own key.
  	int i = name.lastIndexOf(".");
  	if(i==-1) return name;
  	return name.substring(i);
  }

}

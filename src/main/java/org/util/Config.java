/*
 * Holds application-wide static settings, page paths, message texts and the key names used in
 * sessions and requests, plus helpers that keep per-user values in one Map stored in the
 * HttpSession under LOGSESSION. Every reader goes through _getLogMap, so a null session or a
 * missing map gives an empty map, and the reader returns null, false, an empty string or a new Uvo
 * instead of failing. setSession is the only writer and stores the map back, which creates it on
 * the first call; delSession drops the whole map.
 */
package org.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.sydetix.AppException;
import org.vo.Uvo;

/**
 * 配置文件
 */
public class Config {
  public static  final int STARTPAGE=1;
  public static  final int COUNTPAGE=10;

  /** 数据库的名字
  *
  */
  public static String dataBase="MYSQL";
 
  
  /**数据查询设定
  *
  */  
  public static int maxRow = 5000;
  
  /**数据查询设定
   *
   */  
   public static int minRow = 100;
   
   /** 自动增长字段
  *
  */  
  public static String AutoIncrease;
  
  /** 自动建表格 设定
  */ 
  public static String[] tables;

  public static String ONLINEUSER = "userOnline";
  public static String DELONLINESTAT = "DelOnlineStat";

	/**
	 * These fields are static, so one value is shared by every session in the JVM; the session
	 * readers below never touch them.
	 */
	public static Properties p;
	public static Collection sysColl; 
	public static Map sysScrUrlCache = new HashMap();
	public static Uvo curSysUvo;
	public static Uvo curUsrUvo;
	public static Map dicMap;//数据字典

  /**
   * 用户权限集
   * 用于判 断用户权限
   * 在session中存放
   */
  public static final String USERRIGHTS="USERRIGHTS";

  /**
   * 用于存放信息的session
   * 在session中存放，
   * 封装
   */
  public static final String LOGSESSION="LOGSESSION";

  /**
   * 随机数
   * 在session中存放，
   * 封装
   */
  public static final String RANDOM="RANDOM";

  /**
   * 验证码
   * 在session中存放，
   * 封装
   */
  public static final String CHKCODE="chkcode";

  /**
   * 消息通知
   * 在session中存放，
   * 封装
   */
  public static final String LOGINMESS="LOGINMESS";

  /**
   * 错误说明
   * 在session中存放，
   * 封装
   */
  public static final String ERRORMESS="ERRORMESS";

  /**
   * 当前操作的用户
   * 在session中存放，
   * 封装
   */
  public static final String CURUSER="CURUSER";

  /**
   * 当前操作的子系统
   * 在session中存放，
   * 封装
   */
  public static final String CURSYS="CURSYS";

  /**
   * 是否登录
   * 在session中存放，
   * 封装
   */
  public static final String ISSIGNON="ISSIGNON";

  /**
   * request参数 用户名
   */
  public static final String USERID="suid";

  /**
   * reqeust 参数 密码
   */
  public static final String PASSID="spwd";

  /**
   * request参数,子系统 Id
   */
  public static final String SYSTEMID="systemID";

  /**
   * request参数,系统字典
   */
  public static final String SYSDIC="i_dic";
  /** 新增参数,行列
  *
  */   
  public static final int COLS = 1;
 /** 新增参数,上行
  *
  */  
  public static final String UPROW="↑";
  /** 新增参数,下行
  *
  */
  public static final String DOWNROW="↓";
  

  /**根路径*/
  public static final String ROOTPAGE="/plat";
  /**登录页面*/
  public static String LOGINPAGE2 = ROOTPAGE+"/jsp/login/login.jsp";
  /**添加修改删除错误或未登陆或未授权访问*/
  public static String ERRORPAGE2= ROOTPAGE+"/jsp/public/error.jsp";
  /** 返回消息界面*/
  public static String INFOPAGE2= ROOTPAGE+"/jsp/public/info.jsp";
  /** 提交成功界面*/
  public static String SUCPAGE2= ROOTPAGE+"/jsp/public/success.jsp";
  
  
  public static String LOGINPAGE1 = "/jsp/login/login.jsp";
  public static String ERRORPAGE1= "/jsp/public/error.jsp";
  public static String INFOPAGE1= "/jsp/public/info.jsp";
  public static String SUCPAGE1= "/jsp/public/success.jsp";
  
  /**
   * The unprefixed paths start as the ROOTPAGE-prefixed variants, so LOGINPAGE is
   * "/plat/jsp/login/login.jsp"; the value is copied at class initialisation, so changing
   * LOGINPAGE2 later leaves LOGINPAGE unchanged.
   */
  public static String LOGINPAGE = LOGINPAGE2;
  public static String ERRORPAGE= ERRORPAGE2;
  public static String INFOPAGE= INFOPAGE2;
  public static String SUCPAGE= SUCPAGE2;
  


  /** 错误说明
  *
  */
  public static final String NORIGHTS = "该用户没有权限访问此资源";
  public static final String HADLOGGED = "您已经登陆，再次登陆将注销当前用户";
  public static final String INFOFALSE = "用户名或密码错误，请重新登陆";
  public static final String NULLLOGIN = "用户名或密码为空";
  public static final String NOUSER = "用户名不存在";
  public static final String NOLOGIN = "您访问的资源有权限限制，请先登陆";

  /** "COMMAND"
  *
  */
  public static final String COMMAND = "COMMAND";

  public Config() {

  }

  /**
   * 注销用户
   * @param session
   */
  public static void delSession(HttpSession session){
    // Removing this one attribute clears every value set through setSession at once, including
    // rights, current user and the sign-on flag.
    session.removeAttribute(LOGSESSION);
  }

  /**
   * 设置用户的回话信息
   * 把值存放到session中的信息表
   */
  public static void setSession(HttpSession session,Object name,Object value){
    // On the first call this map is new and not in the session; the setAttribute below attaches
    // it, and later calls store the same map again.
    Map map=_getLogMap(session);
    if(map.get(name)!=null) map.remove(name);
    map.put(name,value);
    session.setAttribute(LOGSESSION,map);
  }

  /**
   * 取得session信息
   * @param key：值名称
   */
  public static Object getSession(HttpSession session,Object key){
    // Null when the session is null, no map exists yet or the key is absent.
    return _getLogMap(session).get(key);
  }

 /**
  * 获取用户权限
  */
  public static Collection getUsrRights(HttpSession session){
    // Whatever is stored under USERRIGHTS must be a Collection, or the cast throws
    // ClassCastException.
    return (Collection)_getLogMap(session).get(USERRIGHTS);
  }


 /**
  * 获取当前操作的系统
  */
  public static Uvo getCurSys(HttpSession session){
		// Reads into a local, so sessions never share the result. When nothing is stored, a new
		// empty Uvo is returned.
		Uvo curSysUvo = (Uvo) _getLogMap(session).get(CURSYS);
		if(curSysUvo == null) 
			return new Uvo();
		return curSysUvo;
  }

  /**
   * 获取当前操作的用户
   */
  public static Uvo getCurUser(HttpSession session){
  	 // Same rule as getCurSys.
  	 Uvo curUsrUvo = (Uvo) _getLogMap(session).get(CURUSER);
		 if(curUsrUvo == null) 
		 return new Uvo();
		 return curUsrUvo;
  }

  /**
   * 获取需要 显示的信息
   */
  public static String getJspMess(HttpSession session){
    // A missing value becomes "", and any other object becomes its String.valueOf text, e.g. an
    // Integer 5 gives "5".
    Object jspMess = _getLogMap(session).get(LOGINMESS);
    return (jspMess==null?"":String.valueOf(jspMess));
  }

  /**
   * 获取页面错误
   */
  public static AppException getErrMess(HttpSession session){
    
   Object ee = _getLogMap(session).get(ERRORMESS);
   if(ee == null) return null;
   // Only an AppException is returned; any other value under ERRORMESS, such as a String, gives
   // null just like a missing one.
   if(ee instanceof AppException)
     return (AppException) ee;
   return null;
  }

  /**
   * 获取验证码
   */
  public static String getChkcode(HttpSession session){
    // The stored value must be a String or the cast throws; a missing one gives null.
    return (String)_getLogMap(session).get(CHKCODE);
  }

  /**
   * 获取随机数
   */
  public static String getRandom(HttpSession session){
    return (String)_getLogMap(session).get(RANDOM);
  }

  /**
   * 是否登录
   */
  public static boolean isSignOn(HttpSession session){
    // A missing flag counts as not signed on; a non-Boolean value under ISSIGNON makes the cast
    // throw.
    Boolean b =(Boolean)_getLogMap(session).get(ISSIGNON);
    if(b == null) return false;
    return b.booleanValue();
  }

  private static Map _getLogMap(HttpSession session){
    // This fresh map is not put in the session, so anything written to it directly is lost; only
    // setSession stores it.
    if(session==null) return new HashMap();
    Map map = (Map)session.getAttribute(LOGSESSION);
    return (map==null?new HashMap():map);
  }

}

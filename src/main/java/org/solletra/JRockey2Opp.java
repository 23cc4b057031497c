/*
 * Keeps the license state read from the dongle in static fields. getDogState reads the raw dongle
 * string through MatechDES, readInfo parses it into a map of five-letter keys, and isValidDataDog
 * checks that sysId contains "audit" and takes the user count from sysUs. A blacklist loaded once
 * from the database can then revoke the dongle by its sysUi. writeInfo writes a map back in the
 * same key=value; form that readInfo parses. getUsbDogState, getUserLic and the no-argument
 * getInfoFromDog return their initial values until getDogState has run.
 */
package org.solletra;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.db.Connector;

public class JRockey2Opp {

	/**
	 * 系统标识
	 */
	public static final String SYSTEMIDENTIFY = "audit";

	/**
	 * 内存中保存key的状态
	 */
	private static String dogState = "";

	/**
	 * 是否有狗
	 */
	private static boolean isHasDog = false;

	/**
	 * 狗数据是否有效
	 */
	private static boolean isValidDataDog = false;

	/**
	 * 狗字符串
	 */
	private static String dogString = null;

	/**
	 * 狗中读出的信息
	 */
	private static Map _map;

	/**
	 * 狗中表示用户数的数量
	 */
	private static int dogUser = 0;

	/**
	 * 黑名单对象
	 */
	private static Map blackCache = null;

	/**
	 * 白名单对象
	 */
	private static Map whiteCache = null;

	/***************************************************************************
	 * 运行后设置用户数
	 * 
	 * @param uCount
	 */
	public static void setUserLic(int uCount) {
		// Overwrites the count that getDogState set; the next getDogState call replaces it again.
		dogUser = uCount;
	}

	/***************************************************************************
	 * 读狗根据key取数据
	 * 
	 * @param key
	 * @return
	 */
	public static synchronized String getInfoFromDog(String key) {
		if (key == null || "".equals(key.trim()))
			return null;
		Map map = null;
		try {
			map = readInfo();
		} catch (Exception e) {
			return null;
		}
		// Reads the dongle afresh on every call instead of using _map; returns null for a blank
		// key, a failed read, or a key absent from the dongle string.
		return (String) map.get(key);
	}

	/***************************************************************************
	 * 取最近一次读出的狗中数据
	 * 
	 * @return
	 */
	public static synchronized Map getInfoFromDog() {
		// Returns the map cached by the last isValidDataDog call, which is null before getDogState
		// has run.
		return _map;
	}

	/***************************************************************************
	 * 读key状态
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getUsbDogState() throws Exception {
		return dogState;
	}

	/***************************************************************************
	 * 获取并发用户数
	 * 
	 * @return
	 */
	public static int getUserLic() {
		return dogUser;
	}

	/******************************************************************************
	 * 构造黑白名单对象
	 */
	private static void createCache() {
		// The caches are assigned before the queries run, so if the database fails they stay empty
		// rather than null, and getDogState does not try to load them again.
		blackCache = new HashMap();
		whiteCache = new HashMap();
		Connection conn = null;
		ResultSet rs = null;
		Statement st = null;
		try {
			conn = Connector.initConnection();
			st = conn.createStatement();
			rs = st.executeQuery("select id from k_black");
			while (rs.next()) {
				blackCache.put(rs.getString(1), "0");
			}
			// Reusing the Statement closes the previous ResultSet under JDBC rules, so the
			// blacklist loop has to finish first.
			rs = st.executeQuery("select id from k_white");
			while (rs.next()) {
				whiteCache.put(rs.getString(1), "0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Connector.close(conn, rs, st);
		}
	}

	/**
	 * 获取usb密钥信息，设置当前状态dogState和用户数dogUser
	 */
	public static void getDogState() {
		//初始化
		dogState = "";
		isHasDog = false;
		//读狗
		dogString = MatechDES.readDog();
		//设置标志
		if (dogString == null || "".equals(dogString)) {
		} else {
			isHasDog = true;
		}
		//狗数据是否有效
		try {
			// If isValidDataDog throws, for example when sysId matches but sysUs is missing, this
			// field keeps the value from the previous call.
			isValidDataDog = isValidDataDog();
		} catch (Exception e) {

		}
		if (!isHasDog) {
			dogUser = 0;
			dogState = "未注册版，并发限制";
			return;
		}
		// A dongle that is present but has invalid data leaves dogState empty unless the blacklist
		// below revokes it.
		if (isValidDataDog) {
			dogState = (new StringBuffer("注册版，并发数:").append(dogUser)).toString();
			isHasDog = true;
		}
		//初始化黑白名单对象
		if (blackCache == null || whiteCache == null) createCache();
		if (_map != null) {
			//狗唯一标志如果在黑名单中存在，则认为狗失效
			String dogId = (String) _map.get("sysUi");
			// A dogUser of -1 marks a blacklisted dongle, as distinct from 0 for no dongle.
			if (blackCache.containsKey(dogId)) {
				//盗版
				dogUser = -1;
				dogState = "加密狗失效";
				return;
			}
		}
	}

	/***************************************************************************
	 * 读出狗中信息判断其中心系统号是否正确
	 * 
	 * @return
	 */
	public static boolean isValidDataDog() {
		try {
			_map = readInfo();
		} catch (Exception e) {
			_map = new HashMap();
		}
		String sysId = (String) _map.get("sysId");
		if (sysId != null && sysId.indexOf(JRockey2Opp.SYSTEMIDENTIFY) != -1) {
			// Integer.valueOf throws NumberFormatException when sysUs is absent or not a number;
			// the exception reaches the caller after _map has already been replaced.
			dogUser = Integer.valueOf((String) _map.get("sysUs"));
			return true;
		}
		return false;
	}

	/***************************************************************************
	 * 读取狗中信息并解析为map
	 * 
	 * @return
	 */
	public static synchronized Map readInfo() throws Exception {
		Map map = new HashMap();
		String str = MatechDES.readDog();
		if (str == null || "".equals(str)) {
			return map;
		}
		String[] key = { "sysCn", "sysId", "sysVi", "sysCo", "sysC2", "sysUs", "sysVn", "sysDa", "sysUi" };
		int begin = -1;
		int end = -1;
		String s;
		for (int i = 0; i < key.length; i++) {
			begin = str.indexOf(key[i]);
			if (begin != -1) {
				end = str.indexOf(";", begin);
				// Each key is five characters, so begin + 6 skips the key and its separator: for
				// "sysId=audit;sysUs=50;" the key sysId gives begin 0, end 11 and the value
				// "audit". A key with no later ";" makes substring throw, and indexOf matches the
				// key text wherever it first appears.
				s = str.substring(begin + 6, end);
				map.put(key[i], s);
			}
		}
		return map;
	}

	/***************************************************************************
	 * 解密传入的字符串并解析出狗内相关数据，解密失败时按明文解析
	 * 
	 * @return
	 */
	public static Map resolveInfo(String vbStr) throws Exception {
		Map map = new HashMap();
		String str = "";
		try {
			// If decryption fails or returns an empty result, the code parses vbStr itself, so a
			// plain key=value; string also works.
			str = MatechDES.DESDecry(vbStr, "");
		} catch (Exception e) {
			e.printStackTrace();
			str = vbStr;
		}
		if (str == null || "".equals(str))
			str = vbStr;
		System.out.println("加密狗转换后信息：" + str);
		String[] key = { "sysCn", "sysId", "sysVi", "sysCo", "sysC2", "sysUs", "sysVn", "sysDa", "sysUi" };
		int begin = -1;
		int end = -1;
		String s;
		for (int i = 0; i < key.length; i++) {
			begin = str.indexOf(key[i]);
			if (begin != -1) {
				end = str.indexOf(";", begin);
				s = str.substring(begin + 6, end);
				map.put(key[i], s);
			}
		}
		return map;
	}

	/***************************************************************************
	 * 把map以key=value;的形式写入狗
	 * 
	 * @param map
	 * @throws Exception
	 */
	public static synchronized void writeInfo(Map map) throws Exception {
		if (map == null)
			return;
		Set set = map.keySet();
		String str = "";
		Iterator it = set.iterator();
		String key;
		String value;
		while (it.hasNext()) {
			key = (String) it.next();
			value = (String) map.get(key);
			// Produces the key=value; layout that readInfo parses. Entries come in HashMap order,
			// which does not matter because readInfo searches for each key. A null value becomes
			// the text "null".
			str += key + "=" + value + ";";
		}
		MatechDES.writeDog(str);
	}
}

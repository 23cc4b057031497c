/*
 * Decides whether the system is licensed, first from an encrypted binding file in the user's home
 * directory and otherwise from a hardware dongle reached through JRockey2. The binding file holds
 * "date,count" encrypted with DelEncrypt. Block 1 of the dongle holds a four-digit hex length
 * followed by the hex form of DES-encrypted key=value; text, which writeInfo produces and readInfo
 * reverses. The dongle methods share the static iHandle, iRetcode, cBuffer and iUid, so each
 * access follows findDog, setUserPass, openDog, then readDog or writeDog, then closeDog.
 * getDogState combines these checks into hasDog, dogState and dogUser.
 */
package org.solletra;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.solletra.xml.DelOppConf;
import org.util.Debug;

public class JRockey2Opp1 {
	/**
	 * 狗句柄
	 */
	public static int iHandle = 0;

	/**
	 * Holds the return code of the latest JRockey2 call; openDog also stores it as the handle.
	 */
	public static int iRetcode = 0;

	//用户密码
	public static int[] iUid = new int[1];

	//硬件ID
	public static int[] iHid = new int[1];

	/**
	 * Shared transfer buffer for reads, writes and the UID seed. writeDog replaces it with an
	 * array sized to the written string, and init restores 512 bytes.
	 */
	public static byte[] cBuffer = new byte[512];

	static {
		iUid[0] = 0;
	}

	public static JRockey2 rockey = new JRockey2();

	public static DelEncrypt crypt = new DelEncrypt();

	/**
	 * 是否有有效的狗或绑定
	 */
	public static boolean hasDog = false;

	/**
	 * 绑定日期，"0"表示未绑定
	 */
	public static String dateDog = "0";

	/**
	 * 狗状态提示信息
	 */
	public static String dogState;

	/**
	 * 已注册过并发数
	 */
	private static int dogUser = 0;

	/**
	 * 获取文件绑定信息
	 * 
	 * @return
	 */
	public static String getBindFile() {
		// Creates the directory if it is absent so that writeInfo can store bind.dat there; the
		// result of mkdir is not checked.
		String bindFile = DelPublic.getUserHome() + File.separator + ".AuditSystem";
		File creation = new File(bindFile);
		if (!creation.exists()) {
			creation.mkdir();
		}
		return bindFile + File.separator + "bind.dat";
	}

	/**
	 * 获取狗中并发数
	 * 
	 * @return
	 */
	public static int getUserLic() {
		return dogUser;
	}

	/***************************************************************************
	 * 运行后设置用户数
	 * 
	 * @param uCount
	 */
	public static void setUserLic(int uCount) {
		dogUser = uCount;
	}

	/*******************************************************************************
	 * 字符串转换日期，格式必须为yyyy-MM-dd
	 * 
	 * @param str
	 * @return
	 */
	public static Date str2Date(String str) {
		//给定语言环境
		Locale locale = Locale.FRENCH;
		// Returns null for null or unparseable text. A parsed date is midnight of that day in the
		// default time zone, and the purely numeric pattern makes the locale irrelevant.
		Date date = null;
		try {
			//确定日期格式
			Format formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
			date = (Date) formatter.parseObject(str);
		} catch (Exception ex) {
			date = null;
		}
		return date;
	}

	/*******************************************************************************
	 * 返回是否有有效的狗或绑定
	 * 
	 * @return
	 */
	public static boolean getDog() {
		return hasDog;
	}

	/**
	 * 获取usb密钥信息，设置当前状态dogState、用户数dogUser和hasDog
	 */
	public static void getDogState() {
		//初始化
		dogState = "";
		// A valid binding wins and skips the dongle check, while an expired binding still falls
		// through to probing the dongle.
		hasDog = false;
		boolean isBind = isBind();
		boolean isValidBind = isValidBind();
		if (isBind && isValidBind) {
			dogState = "绑定生效";
			hasDog = true;
			return;
		} else if (isBind && !isValidBind) {
			dogState = "绑定失效";
			hasDog = false;
		} else {
			hasDog = false;
		}
		boolean isDog = false;
		try {
			isDog = findDog();
		} catch (Exception e) {
		}
		//狗是否有效
		boolean isValidDog = false;
		try {
			isValidDog = isValidDog();
		} catch (Exception e) {
		}
		//狗数据是否有效
		boolean isValidDataDog = false;
		try {
			isValidDataDog = isValidDataDog();
		} catch (Exception e) {
		}
		Debug.prtOut("isBind=" + isBind + ";isValidBind=" + isValidBind + ";isDog=" + isDog + ";isValiDog=" + isValidDog
				+ ";isValidDataDog=" + isValidDataDog);
		// Every path that reaches this point has left hasDog false, so this branch always runs.
		if (!hasDog) {
			if (!isDog) {
				hasDog = false;
				dogUser = 0;
				dogState = "无狗";
				return;
			} else {
				// isValidDog fails when the dongle's sysDa is not "0". writeInfo sets it to "1000"
				// for dated licences, so such a dongle is accepted only through the binding file.
				if (!isValidDog || !isValidDataDog) {
					hasDog = false;
					if (!isValidDog) {
						dogState = "该狗已绑定暂时失效";
						return;
					} else if (!isValidDataDog) {
						dogState = "狗数据已破坏或不是本系统指定的狗";
						return;
					}
				} else {
					dogState = "狗有效";
					hasDog = true;
				}
			}
		}
	}

	/**
	 * 读key状态
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getUsbDogState() throws Exception {
		return dogState;
	}

	public static boolean isBind() {
		try {
			// The file is read only while dateDog is unbound, so after one successful read, later
			// calls (including the one inside isValidBind) use the cached date.
			if (dateDog == null || dateDog.equals("0")) {
				String dateAndUcount = (String) DelPublic.readObject2File(getBindFile());
				//解密
				dateAndUcount = crypt.decryptWithDES(dateAndUcount);
				int douhao = -1;
				if (dateAndUcount != null) {
					douhao = dateAndUcount.indexOf(",");
				}
				if (dateAndUcount == null || douhao == -1) {

				} else {
					// For a decrypted "2008-01-01,50", the comma splits it into dateDog
					// "2008-01-01" and dogUser 50; text without a comma leaves both unchanged.
					dateDog = dateAndUcount.substring(0, douhao);
					dogUser = Integer.valueOf(dateAndUcount.substring(douhao + 1));
				}
			}
		} catch (Exception e) {
			System.err.println("没有读到文件:" + getBindFile());
			dateDog = "0";
		}
		// writeInfo stores a missing date as the text "null", which is treated here as unbound.
		if (dateDog == null || dateDog.equalsIgnoreCase("null")) dateDog = "0";
		return !(dateDog.equals("0"));
	}

	public static boolean isValidBind() {
		try {
			if (!isBind()) return false;
			//比较日期无效状态
			Date now = new Date();
			Date bind = str2Date(dateDog);
			//如果现在日期已经超后
			if (bind.before(now)) {
				dogUser = 0;
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 判断狗是否有效，绑定日期判断
	 * 
	 * @return
	 */
	public static boolean isValidDog() {
		Map map = null;
		try {
			map = readInfo();
		} catch (Exception e) {
			return false;
		}
		String sysDate = (String) map.get("sysDa");
		// Any sysDa other than "0" marks the dongle as date-bound, which makes it invalid here.
		if (sysDate != null && !sysDate.equals("0")) return false;
		return true;
	}

	/**
	 * 判断狗数据是否有效
	 * 
	 * @return
	 */
	public static boolean isValidDataDog() {
		Map map = null;
		try {
			map = readInfo();
		} catch (Exception e) {
			map = new HashMap();
		}
		// This runs before the sysId check, so dogUser comes from the dongle even when the data is
		// rejected; a missing sysUs throws NumberFormatException to the caller.
		dogUser = Integer.valueOf((String) map.get("sysUs"));
		String sysId = (String) map.get("sysId");
		if (sysId == null || sysId.indexOf(JRockey2Opp.SYSTEMIDENTIFY) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * 查找电脑中是否有加密狗,正常返回True,不正常返回 False.
	 */
	public static boolean findDog() {
		try {
			// Zero means no dongle was found and a negative value means an error; only a positive
			// code counts as found.
			iRetcode = rockey.RY2_Find();
		} catch (Exception e) {
			return false;
		}
		//返回码小于0表示出错
		if (iRetcode < 0) {
			return false;
		}
		if (iRetcode == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 读出普通狗中的数据
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Map readInfo() throws Exception {
		// The result of findDog is ignored here; openDog throws if the dongle cannot be opened.
		findDog();
		Map map = new HashMap();
		setUserPass();
		openDog();
		byte[] b = readDog(1, 512);
		if (b == null || b.length == 0) {
			return new HashMap();
		}
		// 前4字节为16进制的数据长度
		byte[] bLen = { b[0], b[1], b[2], b[3] };
		// The header is ASCII hex, so "0060" gives 96 and the next line keeps characters 4 to 99.
		// Hex text is one byte per character, so character and byte positions agree.
		int len = Integer.parseInt(new String(bLen), 16);
		String str = new String(b, "utf8");
		str = str.substring(4, len + 4);
		//下面加密串数据转换
		byte[] b_old = DelPublic.HEX2bytes(str);
		str = new String(crypt.decryptWithDES(b_old), "utf8");
		// Only seven keys are parsed here, against nine in JRockey2Opp.readInfo; as there, each
		// value starts six characters after its key.
		String[] key = { "sysCn", "sysId", "sysVi", "sysCo", "sysUs", "sysVn", "sysDa" };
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
		closeDog();
		//解密完成

		return map;
	}

	/**
	 * 把map写入狗的指定位置.
	 * 
	 * @param map
	 * @throws Exception
	 */
	public static void writeInfo(Map map) throws Exception {
		try {
			if (map == null) return;
			//这里加入日期绑定验证
			dateDog = (String) map.get("sysDa");
			dogUser = Integer.valueOf((String) map.get("sysUs"));
			try {
				//写到本地文件控制
				DelPublic.writeObject2File(crypt.encryptWithDES(dateDog + "," + dogUser), getBindFile());
			} catch (Exception e) {
				System.err.println("写文件出错：" + e.getMessage());
			}
			findDog();
			setUserPass();
			openDog();
			Set set = map.keySet();
			String str = "";
			Iterator it = set.iterator();
			String key;
			String value;
			while (it.hasNext()) {
				key = (String) it.next();
				value = (String) map.get(key);
				if (key.equals("sysDa")) {
					// The dongle never stores the actual date: a date becomes "1000", so
					// isValidDog rejects it and only the binding file carries the expiry.
					if (value != null && !value.equals("0")) value = "1000"; //有日期设置则写入1000
					else dogUser = 0;
					if (value == null) value = "0";
				}
				str += key + "=" + value + ";";
			}
			Debug.prtOut("加密前：" + str + "；长度=" + str.getBytes().length);
			//这里进行加密处理
			byte[] b_cryp = crypt.encryptWithDES(str.getBytes("utf8"));
			str = DelPublic.bytes2HEX(b_cryp);
			Debug.prtOut("加密后：" + str + "；长度=" + str.getBytes().length);
			//加上长度头
			int len = str.length();
			//转成16进制
			String hex = Integer.toHexString(len);
			// Prepends zeros until the header has at least four characters: for 96 characters, the
			// hex "60" becomes "0060", matching the four bytes readInfo reads back.
			while (true) {
				hex = "0" + hex;
				if ((len = hex.length()) >= 4) break;
			}
			writeDog(1, hex + str);
			closeDog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据狗序列号求出密码
	 * 
	 * @return
	 */
	public static int getUserPass() throws Exception {
		// A zero UID means setUserPass found none, so the UID is generated from the dongle.
		if (iUid[0] == 0) {
			//说明未设定密钥
			_getUserPass();
		}
		return iUid[0];
	}

	/**
	 * 从属性文件读取加密狗对应的密钥号码并解密使用
	 * 
	 */
	public static void setUserPass() throws Exception {
		// PWD is the hex-encoded DES ciphertext of a decimal number. If it is absent, iUid stays 0
		// and getUserPass later derives it from the dongle.
		if (iUid[0] == 0) {
			//说明未设定密钥
			int uidPass = 0;
			String path = DelPublic.getClassRoot() + "ptconfig.xml";
			Properties p = DelOppConf.readFromXML(path);
			String pwd = p.getProperty("PWD");
			if (pwd != null) {
				pwd = pwd.trim();
				byte[] b_old = DelPublic.HEX2bytes(pwd);
				pwd = new String(crypt.decryptWithDES(b_old), "utf8");
				uidPass = Integer.valueOf(pwd).intValue();
			}
			iUid[0] = uidPass;
		}
	}

	/**
	 * 打开加密狗
	 * 
	 * @throws Exception
	 */
	public static void openDog() throws Exception {
		// A non-negative return code is the handle that readDog, writeDog and closeDog use.
		iRetcode = rockey.RY2_Open(1, getUserPass(), iHid);
		if (iRetcode < 0) throw new Exception("ERROR: " + iRetcode);
		iHandle = iRetcode;
	}

	/***************************************************************************
	 * 关闭狗
	 * 
	 * @throws Exception
	 */
	public static void closeDog() throws Exception {
		rockey.RY2_Close(iHandle);
	}
	//读写狗

	/**
	 * 向狗的指定地址写字符串
	 * 
	 * @param iPlace
	 *            地址,0-4,超过则取0
	 * @param str
	 *            要写的串
	 */
	public static void writeDog(int iPlace, String str) throws Exception {
		if (iPlace < 0 || iPlace > 4) iPlace = 0;
		if (str == null) str = "";
		// getBytes uses the platform default charset while readInfo decodes UTF-8; the hex text
		// written by writeInfo is the same under both.
		cBuffer = str.getBytes();
		iRetcode = rockey.RY2_Write(iHandle, iPlace, cBuffer);
		if (iRetcode < 0) throw new Exception("ERROR: " + Integer.toHexString(iRetcode));
	}

	/***************************************************************************
	 * 从狗的指定位置读数据到cBuffer
	 * 
	 * @param len
	 *            未使用
	 */
	private static byte[] readDog(int iPlace, int len) throws Exception {
		// Clearing first means bytes past the data read back as zero; the len argument is not
		// used.
		for (int i = 0; i < cBuffer.length; i++) {
			cBuffer[i] = 0;
		}
		iRetcode = rockey.RY2_Read(iHandle, iPlace, cBuffer);
		if (iRetcode < 0) throw new Exception("ERROR: " + Integer.toHexString(iRetcode));
		// Returns the shared buffer itself, so the next read or write changes what the caller
		// holds.
		return cBuffer;
	}

	/***************************************************************************
	 * 根据传入的byte组的最大长度,查找其截止长度位置,从0开始数
	 * 
	 * @param buffer
	 * @return
	 */
	public static int BufLen(byte[] buffer) {
		// 检测一个指定长度的数据缓冲区中是否包含空字符
		int i = 0;
		// Returns the index of the first zero byte, or the buffer length if there is none: {65,
		// 66, 0} gives 2.
		for (i = 0; i < buffer.length; i++) {
			if (buffer[i] == 0) {
				break;
			}
		}
		return i;
	}

	/***************************************************************************
	 * 对编写软件运行环境进行初始化
	 */
	public static void init() {
		cBuffer = new byte[512];
		iHandle = 0;
		iRetcode = 0;
	}

	/**
	 * 由狗中取得密钥参数
	 * 
	 * @throws Exception
	 */
	private static void _getUserPass() throws Exception {
		// Opens the dongle with zero credentials, seeds cBuffer from the clock, and lets
		// RY2_GenUID place the result in iUid[0].
		iRetcode = rockey.RY2_Open(0, 0, iHid);
		if (iRetcode < 0) throw new Exception("ERROR: " + Integer.toHexString(iRetcode));
		iHandle = iRetcode;
		getcBuffer();
		iRetcode = rockey.RY2_GenUID(iHandle, iUid, cBuffer, 0);
		if (iRetcode < 0) throw new Exception("ERROR: " + Integer.toHexString(iRetcode));
		rockey.RY2_Close(iHandle);
	}

	/**
	 * 用当前时间的数字填充cBuffer，作为生成UID的种子
	 */
	private static void getcBuffer() {
		// Writes one byte per decimal digit of the millisecond count and leaves the rest of
		// cBuffer untouched.
		String s = String.valueOf(System.currentTimeMillis());
		for (int i = 0; i < s.length(); i++) {
			cBuffer[i] = (byte) s.charAt(i);
		}
	}

	/**
	 * 表示向狗中写数据，用以测试,
	 */
	public static void test() {
		int iPlace = 1;
		String str1 = "sysCn=审计系统社会版;sysCn=审计系统社会版;sysCn=审计系统社会版;sysCn=审计系统社会版;sysCn=审计系统社会版;sysCn=审计系统社会版;";

		try {
			findDog();
			setUserPass();
			// Each pass writes str1, then replaces it with the whole buffer read back, trailing
			// zeros included.
			for (int i = 0; i < 100; i++) {
				openDog();
				writeDog(iPlace, str1);
				closeDog();

				openDog();
				str1 = new String(readDog(iPlace, 6));
				closeDog();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 测试读狗的速度
	 */
	public static void main3(String args[]) {
		int iPlace = 0;
		// str200 is only printed; the loop times reads of address 0.
		String str200 =
			"你好朋友啊你好朋友啊你好朋友啊你好朋友啊你好a"
				+ "你好朋友啊你好朋友啊你好朋友啊你好朋友啊你好a"
				+ "你好朋友啊你好朋友啊你好朋友啊你好朋友啊你好a"
				+ "你好朋友啊你好朋友啊你好朋友啊你好朋友啊你好a";
		try {
			findDog();
			setUserPass();
			openDog();
			long start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++) {
				readDog(iPlace, 200);
			}
			long end = System.currentTimeMillis();
			Debug.prtOut("读地址[" + iPlace + "],数据为[" + str200 + "]，读200字节100次共耗时[" + (end - start) + "]ms");
			closeDog();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void test3(String args[]) {
		new JRockey2Opp();
		try {
			Map map = new HashMap();
			map.put("sysCn", "审计系统社会版");
			map.put("sysId", "audit");
			map.put("sysVi", "1.0");
			map.put("sysCo", "示例公司");
			map.put("sysUs", "50");
			map.put("sysVn", "企业版");
			map.put("sysDa", "2006-10-14");

			Set set = map.keySet();
			Iterator it = set.iterator();
			String key;
			while (it.hasNext()) {
				key = (String) it.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		new JRockey2Opp();
		try {
			Map map = new HashMap();
			map.put("sysCn", "审计系统社会版");
			map.put("sysId", "audit");
			map.put("sysVi", "1.0");
			map.put("sysCo", "示例公司");
			map.put("sysUs", "50");
			map.put("sysVn", "企业版");
			map.put("sysDa", "2008-01-01");

			for (int i = 0; i < 1; i++) {
				Debug.prtOut("第" + i + "次");

				// Calls JRockey2Opp rather than this class, so the map goes through MatechDES and
				// the state logic there.
				JRockey2Opp.writeInfo(map);
				JRockey2Opp.getDogState();
			}
			Debug.prtOut("狗状态：" + JRockey2Opp.getUsbDogState());
			Debug.prtOut("狗用户数：" + JRockey2Opp.getUserLic());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

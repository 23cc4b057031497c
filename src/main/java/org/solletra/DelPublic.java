/*
 * Shared helpers for the program: two-decimal number formatting, byte-array slicing and hex
 * conversion, date parsing, file and directory copy, delete and text replacement,
 * percent-escaping, template placeholder extraction, bit-flag packing, classpath and web path
 * lookup, argument checks and object serialization to files. Nearly all methods are static and
 * stand alone. The directory walkers recurse through getFiles, and copyDir2 and replace first run
 * check on the path. Text replacement keeps its readers, writers, current line and temp file in
 * instance fields, so replace and _replace share state on one instance. main copies a directory
 * tree and then reads a table through DBTransaction.
 */
package org.solletra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.db.DBTransaction;
import org.sydetix.AppException;
import org.util.Debug;

public class DelPublic {
	/**
	 * Working state for _replace and replace: reader and writer chains, the line being copied, the
	 * file being visited (f1) and the temporary output file (f2).
	 */
	FileReader fReader;
	BufferedReader bufReader;
	FileWriter fWriter;
	BufferedWriter bufWriter;
	String sLine;
	File f1, f2;
	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	/**
	 * DecimalFormat "0.00" always prints two decimals, so 1.5 gives "1.50".
	 */
	private String getFormatDouble1(double d) {
		DecimalFormat formatter=new DecimalFormat("0.00");
        return formatter.format(d);
	}
	/**
	 * The string goes straight into BigDecimal, so "2.675" rounds half up to "2.68"; text that is
	 * not a number throws NumberFormatException.
	 */
	public String getFormatDouble2(String s){
		BigDecimal money = new BigDecimal(s);
		money = money.setScale(2,BigDecimal.ROUND_HALF_UP);
		Debug.prtOut(money);
	    return money.toString();
	}
	public String getFormatDouble2(double s){
		// new BigDecimal(double) takes the exact binary value, so 2.675 (stored as 2.67499...)
		// rounds to "2.67", unlike the String overload.
		BigDecimal money = new BigDecimal(s);
		money = money.setScale(2,BigDecimal.ROUND_HALF_UP);
		Debug.prtOut(money);
	    return money.toString();
	}
	public static byte[] copyTo(int offSet, int len, byte[] from) {
		// The result always has len bytes even when the source is short. For example, a 10-byte
		// source with offSet 8 and len 5 copies 2 bytes and leaves 3 zero bytes.
		byte[] to = new byte[len];
		if (offSet + len > from.length)
			len = from.length - offSet;
		for (int i = 0; i < len; i++) {
			to[i] = from[offSet + i];
		}
		return to;
	}
	public static byte[] mergeTo(byte[] from,int offSet, int len,byte[] to) {
		// Writes into the caller's array and returns that same array; len is clamped to the room
		// left in to, and from must hold at least that many bytes.
		if (offSet + len > to.length)
			len =  to.length - offSet;
		for (int i = 0; i < len; i++) {
			to[offSet+i] = from[i];
		}
		return to;
	}
	/**
	 * 字符串时间转成日期
	 * @param str
	 * @return
	 */
	public static Date str2DateTime(String str) {
		Locale locale = Locale.FRENCH;
		Date date = null;
		Format formatter = null;
		try {
			// HH is the 24-hour field. If this full pattern fails, the date-only pattern is tried,
			// and null is returned when both fail.
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
			date = (Date) formatter.parseObject(str);
		} catch (Exception e) {
			formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
			try {
				date = (Date) formatter.parseObject(str);
			} catch (ParseException e1) {
				return null;
			}
		}
		return date;
	}
	/**
	 * 字符串时间转成日期
	 * @param str
	 * @return
	 */
	public static Date str2Date(String str) {
		// Any exception while parsing is swallowed, leaving null as the result.
		Locale locale = Locale.FRENCH;
		Date date = null;
		Format formatter = null;
		try {
			formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
			date = (Date) formatter.parseObject(str);
		} catch (Exception e) {
		} 
		return date;
	}
	public static void copy2(String oldPathName, String newPathName) throws AppException {
		// A directory is not copied but only created with mkdir, which needs its parent to exist;
		// a file is copied one byte at a time.
		File f = new File(oldPathName);
		if (f.isDirectory()) {
			new File(newPathName).mkdir();
			return;
		}
		try {
			int byteread = -1;
			FileInputStream in = new FileInputStream(new File(oldPathName)); 
			FileOutputStream out = new FileOutputStream(new File(newPathName));
			while ( ( byteread = in.read() ) != -1) {
				out.write(byteread);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}
	public static void copyDir2(String oldPath, String newPath) throws AppException {
		// check rejects null, blank, "null" and "0" paths with an AppException.
		check(oldPath);
		File _f1 = new File(oldPath);
		File _f2 = new File(newPath);
		if (_f1.isDirectory() && !_f2.exists()) {
			_f2.mkdirs();
		}
		_f1 = null;
		_f2 = null;
		File[] files = getFiles(oldPath, null);
		for (int i = 0; i < files.length; i++) {
			File f1 = files[i];
			Debug.prtOut(f1.getPath() + ";" + f1.getName());
			if (f1.isDirectory()) {
				// For a subdirectory, copy2 creates the target, copyDir2 fills it, and the copy2
				// after the if then only repeats mkdir on a directory that already exists.
				copy2(f1.getPath(), newPath + File.separator + f1.getName());
				copyDir2(f1.getPath(), newPath+ File.separator + f1.getName());
			}
			copy2(f1.getPath(), newPath+ File.separator + f1.getName());
		}
	}
	public static void delete(String filePath) {
		File f = new File(filePath);
		// Nothing is removed now; the file is removed only when the JVM exits.
		f.deleteOnExit();
	}

	public static void rename(String oldFilePath, String newFilePath) {
		File f1 = new File(oldFilePath);
		File f2 = new File(newFilePath);
		// The boolean from renameTo is ignored, so a failed rename goes unreported.
		f1.renameTo(f2);
	}

	public String parseDate(String str) {
		Locale locale = Locale.US;
		// Expects Date.toString()-style text with the zone written literally as CST; since the
		// zone is a literal, the text is read in the JVM's default zone and formatted back in that
		// same zone.
		Format formatter = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss 'CST' yyyy", locale);
		Date date = null;
		try {
			date = (Date) formatter.parseObject(str);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	public static void doWithUrl(HttpServletRequest request) {

	}

	/**
	 * Adds or strips the "/plat" prefix of page to match the request. For example, URI
	 * "/plat/x.jsp" with page "/plat/a.jsp" gives "/a.jsp", and URI "/x.jsp" with page "/a.jsp"
	 * gives "/plat/a.jsp".
	 */
	public static String doWithUrl(HttpServletRequest request, String page) {
		if (page == null)
			return page;
		String url = request.getRequestURI();
		if (url.indexOf("/plat") != -1) {// 去除/plat
			page = page.replaceAll("/plat", "");
		} else {
			if (page.indexOf("/plat") == -1) {// 加上/plat
				page = "/plat" + page;
			}
		}
		return page;
	}
	public static String bytes2HEX(byte[] ib) {// 2进制->16进制
		// Upper-case hex, two characters per byte, so {0x0A, (byte)0xFF} gives "0AFF".
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < ib.length; i++) {
			buffer.append(DelPublic.byte2HEX(ib[i]));
		}
		return buffer.toString();
	}

	private static char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String byte2HEX(byte ib) {// 2进制->16进制
		char[] ob = new char[2];
		// The byte is sign-extended before >>>, so the 0x0F mask is what isolates the high nibble:
		// (byte)0xE4 gives 'E'.
		ob[0] = Digit[(ib >>> 4) & 0X0F];
		ob[1] = Digit[ib & 0X0F];
		return new String(ob);
	}

	public static byte[] HEX2bytes(String s) {// 16进制->2进制

		char[] c = s.toCharArray();
		// Odd-length input returns one zero byte rather than throwing.
		if (c.length % 2 != 0)
			return new byte[1];
		byte[] b = new byte[c.length / 2];
		int j = 0;
		for (int i = 0; i < c.length; i += 2) {
			// Prefixing "0" makes each digit a two-character value that fits a byte, so "E4" gives
			// 14<<4 | 4 = 228, stored as -28; case is ignored, and any other character throws
			// NumberFormatException.
			byte b0 = Byte.parseByte(new StringBuffer("0").append(c[i])
					.toString(), 16);
			byte b1 = Byte.parseByte(new StringBuffer("0").append(c[i + 1])
					.toString(), 16);
			b[j++] = (byte) ((b0 << 4) | (b1));
		}
		return b;
	}
	/**
	 * Returns the names inside each ${...}: "Hi ${name}, ${id}" gives {"name","id"}. Null or empty
	 * input returns null, and text without placeholders returns an empty array.
	 */
	public final static String[] getVaribles(String str) { //取得模板变量
		if (str == null || str.equals(""))
			return null;
		int i1 = 0, i2 = 0, i = 0;
		// Each placeholder takes at least 3 characters ("${}"), so there can be at most length/3
		// of them. For example, "${a}${b}" has length 8, which gives capacity 2. An unclosed "${"
		// ends the scan.
		String[] _retStr = new String[str.length()/3];
		while ( (i1 = str.indexOf("${", i2)) != -1) {
		     i2 = str.indexOf("}", i1);
		     if (i2 == -1) break;
		     _retStr[i++] = str.substring(i1+2, i2);
		}
		String retStr[] = new String[i];
		for (int j = 0; j < i; j++) {
			retStr[j] = _retStr[j];
		}
		return retStr;
	}
	/**
	 * 动态调用类方法  dymInvoke("com.UnivPlat.cmn.Xdy40a_5e_1","bc_upd_deps",new Class[]{String.class,String.class,String.class},
	 * 						new Object[]{"aa","bb","cc"})
	 * @param className
	 * @param strMethod
	 * @param classes
	 * @param paras
	 * @return
	 * @throws Exception 				
	 */
	public Object dymInvoke(String className,String strMethod,Class[] classes,Object[] paras) throws Exception {
		// The class needs a public no-argument constructor, and getMethod finds only public
		// methods; exceptions thrown by the target arrive wrapped in InvocationTargetException.
		Class mainClass = Class.forName(className);
		Object mainObj = mainClass.newInstance();
		Method method = mainClass.getMethod(strMethod,classes);
		return method.invoke(mainObj, paras);
	}
	
	public static Collection sort(Collection col) {
		// Elements must be mutually Comparable. The input is left unchanged, and the result is a
		// fixed-size list backed by the sorted copy.
		Object uvos[] = col.toArray(new Object[col.size()]);
		Arrays.sort(uvos);
		return Arrays.asList(uvos);
	}
	public void _replace(File f,String oldText, String newText) throws AppException {// 替换
		if (f.isDirectory())
			return;
		// Output goes to a sibling file named with "1" appended, which replaces the original after
		// the original is deleted.
		f2 = new File(f.getPath()+"1");
		try {
			// 初始化读流
			fReader = new FileReader(f);
			bufReader = new BufferedReader(fReader);
			// 初始化写流
			fWriter = new FileWriter(f2);
			bufWriter = new BufferedWriter(fWriter);
			// 逐行读取文件内容,替换内容
			while ((sLine = bufReader.readLine()) != null) {
					// oldText is a regular expression and newText may hold $ group references.
					// Every line is ended with "\n", whatever line ending the source used.
					bufWriter.write(sLine
									.replaceAll(oldText, newText)
									+ "\n");
			}
			bufWriter.close();
			fWriter.close();
			fReader.close();
			bufReader.close();
			f.delete();
			f2.renameTo(f);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		} finally {
			try {
				if (bufReader != null) bufReader.close();
				if (bufWriter != null) bufWriter.close();
			} catch (IOException ex) {
			}
		}
	}
	public void replace(String path,String oldText, String newText) throws AppException {// 替换
		check(path);
		File[] files = getFiles(path, null);
		for (int i = 0; i < files.length; i++) {
			f1 = files[i];
			Debug.prtOut(f1.getPath());
			if (f1.isDirectory()) {
				// After recursing, _replace is still called on the directory, where it returns at
				// once.
				replace(f1.getPath(),oldText,newText);
			}
			_replace(f1,oldText,newText);
		}
		Debug.prtOut("finish!");
	}
	public static String[] getFilesAndDir(String path, final String sFilter) {
		if (path == null)
			return null;
		File dir = new File(path);
		String[] children;
		// The filter keeps names that contain sFilter anywhere, case-sensitively; File.list
		// returns null when path is not a readable directory.
		if (sFilter != null) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.indexOf(sFilter) != -1) { // 包含sFilter的才返回
						return true;
					} else
						return false;
				}
			};
			children = dir.list(filter);
		} else {
			children = dir.list();
		}
		return children;
	}
	public static File[] getFiles(String path, final String sFilter) {
		if (path == null)
			return null;
		File dir = new File(path);
		File[] children;
		if (sFilter != null) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.indexOf(sFilter) != -1) { // 包含sFilter的才返回
						return true;
					} else
						return false;
				}
			};
			children = dir.listFiles(filter);
		} else {
			children = dir.listFiles();
		}
		return children;
	}

	/**
	 * Deletes only the direct children that match; a non-empty subdirectory cannot be deleted and
	 * is queued for exit instead.
	 */
	public static void delCurDir(String path, final String sFilter) {
		if (path == null)
			return;
		File dir = new File(path);
		File[] children;
		if (sFilter != null) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.indexOf(sFilter) != -1) { // 包含sFilter的才返回
						return true;
					} else
						return false;
				}
			};
			children = dir.listFiles(filter);
		} else {
			children = dir.listFiles();
		}
		for (int i = 0; i < children.length; i++) {
			boolean success = children[i].delete();
			if (!success) {
				// Deletion failed, retry when the JVM exits.
				children[i].deleteOnExit();
			}
		}
	}

	public static void delDir(String path) {
		if (path == null || path.equals(""))
			return;
		File dir = new File(path);
		File[] children = dir.listFiles();
		// Children are removed depth-first so that each directory is empty by the time its own
		// delete runs.
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory())
				delDir(children[i].getPath());
			children[i].delete();
		}
		dir.delete();
	}
	public static byte[] getBytesFromFile(File file) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			// File is too large
			throw new Exception("文件太长啦！");
		}
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		// Reads in a loop because one read may return fewer bytes; end of stream before the buffer
		// fills throws the read-error exception.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		if (offset < bytes.length) {
			throw new Exception("读取文件出错啦！");
		}
		return bytes;
		} finally {
			is.close();
		}
	}

	public static boolean getBits(int number, int bit) {
		// bit is 1-based, and "-" binds tighter than "<<": number 6 with bit 2 tests 1<<1 = 2, so
		// the result is true.
		if ((number & (1 << bit - 1)) > 0){
			return true;
		}
		return false;
	}

	/**
	 * Bits are 1-based, and bits[0] must be the lowest. Number 108 with {3,4} masks 4+8 = 12, 108
	 * & 12 = 12, and shifting right by 2 gives 3; repeated bits add into a wrong mask.
	 */
	public static int getBits(int number, int[] bits) {
		int andNum = 0;
		int budge = bits[0]-1;
		for(int i=0;i<bits.length;i++){
			andNum += (1 << bits[i] - 1);
		}
		return (number & andNum)>>budge;
	}

	public static int setBits(int isNull, int isCreate, int isList, int isForm,
			int isGroup, int isAsc, int isDesc) {
		// Packs seven flags into bits 0 to 6 and expects each to be 0 or 1. isNull=1 and isList=1
		// give 5.
		return isNull + (isCreate << 1) + (isList << 2) + (isForm << 3)
				+ (isGroup << 4) + (isAsc << 5) + (isDesc << 6);
	}

	public static int setBits(int[] bits) {
		// Element i is shifted i places, so {1,0,1} gives 5; an empty array throws
		// ArrayIndexOutOfBoundsException.
		int ib = bits[0];
		for (int i = 1; i < bits.length; i++) {
			ib += bits[i] << i;
		}
		return ib;
	}
	public static String getClassRoot() {// 取得WEB-INF\classes路径
		URL url = null;
		try {
			url = DelPublic.class.getClassLoader().getResource("");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// URL.getPath keeps percent escapes, so a space in the path appears as %20.
		return url.getPath();
	}
	public static String getWebInfoPath() {// 取得WEB-INF路径
		String path = getCurClsPath(null);
		// getResource("") on this class gives its package directory; the WEB-INF path is
		// everything before the first "classes".
		if (path != null)
			return (path.substring(0, path.indexOf("classes")));
		return null;
	}
	public static String getWarPath(){// 取得war路径
		String path =  getClassRoot();
		if (path != null){
			Debug.prtErr("getCurClsPath = "+getCurClsPath(null));
			Debug.prtErr("getClassRoot = "+getClassRoot());
			String war = "";
			try{
				// Keeps the text up to three characters before the first "-". With no "-", the
				// index is negative, substring throws, and the class root is used instead.
				war = path.substring(0, path.indexOf("-")-3);
			}catch(Exception e){
				war = getClassRoot();
			}
			return war;
		}
		return null;
	}
	public static String getCurClsPath(Class cls) {
		URL url = null;// 取得当前类所在的路径
		try {
			if (cls != null) {
				url = cls.getResource("");
			} else {
				url = DelPublic.class.getResource("");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return url.getPath();
	}
	public static String getWarPath(ServletConfig config){
		String path = config.getServletContext().getRealPath("/");
		return path;
	}
	public static Collection array2Coll(Object[] oes) {
		// The list is fixed-size and backed by the array, so add or remove throws.
		return Arrays.asList(oes);
	}

	/**
	 * 合并两个Collection
	 * 
	 * @param c1
	 * @param c2
	 * @return
	 */
	public static Collection emerge(Collection c1, Collection c2) {
		// Modifies and returns c1 itself; c1 must support addAll.
		c1.addAll(c2);
		return c1;
	}

	public static void check(String s) throws AppException {
		// " null " and "0" count as missing too, just as isNull(String) treats them.
		if (s == null || s.trim().equals("") || s.trim().equalsIgnoreCase("null")||s.trim().equals("0"))
			throw new AppException(new StringBuffer("传来的参数为:").append(s).toString());
	}
	public static void check(int i) throws AppException {
		if(i==0) {
			throw new AppException(new StringBuffer("传来的参数为:").append(i).toString());
		}
	}

	public static void check(Object o) throws AppException {
		if (o == null)
			throw new AppException("传来的参数为空");
		// An empty Collection is rejected as well; other objects pass if they are non-null.
		if (o instanceof java.util.Collection)
			if (((Collection) o).size() < 1)
				throw new AppException("传来的参数-集合尺寸为0");
	}

	public static boolean isNull(String s) {
		if (s == null || s.trim().equals("") || s.trim().equalsIgnoreCase("null")||s.trim().equals("0"))
			return true;
		else
			return false;
	}

	public static boolean isNull(Object o) {
		if (o == null)
			return true;
		if (o instanceof java.util.Collection)
			if (((Collection) o).size() < 1)
				return true;
		return false;
	}

	public static boolean isZero(int i) {
		if (i == 0)
			return true;
		return false;
	}
	public static java.sql.Date getDateValue() {
		java.sql.Date columnValue = new java.sql.Date(System
				.currentTimeMillis());
		return columnValue;
	}

	public static Time getTimeValue() {
		Time columnValue = new Time(System
				.currentTimeMillis());
		return columnValue;
	}
	public static Timestamp getTimestampValue() {
		Timestamp columnValue = new Timestamp(System
				.currentTimeMillis());
		return columnValue;
	}
	public static String String2Ascii(String str) throws Exception{
		String s = "";
		String _s = null;
		byte[] b = str.getBytes("utf-8");
		for (int i = 0;i<b.length;i++){
			// 0x100 keeps a leading digit, so 0x0A gives "10a" and 0xE4 gives "1e4", and only the
			// last two hex digits are kept, giving "%0a" and "%e4" in lower case.
			_s = Integer.toHexString(0x100 | (b[i] & 0xFF));
			// Every byte is escaped, ASCII too, so "A" gives "%41".
			s += "%"+_s.substring(_s.length() - 2);
		}
		return s;
	}
	public static String Ascii2String(String s) throws Exception{
		int i = 0;
		int j = 0;
		int k = 0;
		String s1 = null;
		String s2 = null;
		// i is the index just after a '%', and j steps three characters while a further '%'
		// follows. For "a%41%42b", s1 is "a", s2 is "b" and the run "41%42" decodes to "AB",
		// giving "aABb" with k = 3.
		while((i = s.indexOf("%", k) + 1) > 0){
			j = i - 1;
			do j += 3; while (j < s.length() && s.charAt(j) == '%');
			s1 = s.substring(0, i - 1);
			s2 = s.substring(j);
			s = s.substring(i,j);
			// A run of escaped bytes %XX%XX... is decoded together as UTF-8, so characters of any
			// byte length come back; decoded text is not scanned again.
			byte[] b = new byte[(s.length() + 1) / 3];
			for (int n = 0; n < b.length; n++)
				b[n] = (byte)Integer.parseInt(s.substring(n * 3, n * 3 + 2), 16);
			s = s1 + new String(b, "utf-8");
			k = s.length();
			s = s + s2;
		}
		return s;
	}

	/**
	 * 把对象写到文件里
	 * @param o object
	 * @param file 存到哪个文件
	 * @throws Exception
	 */
	public static void writeObject2File(Object o,String file) throws Exception{
		ObjectOutputStream out = null;
		// o must be Serializable; an existing file is overwritten.
		out=new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(o);
	    out.close();
	}
	
	/**
	 * 获取对象从文件
	 * @param file 存从哪个文件
	 * @return
	 */
	public static Object readObject2File(String file) throws Exception{
		ObjectInputStream in = null;
		Object o = null;
		in = new ObjectInputStream(new FileInputStream(file));
		o = in.readObject();
		in.close();
		return o;
	}
	public static void main1(String[] args) {
		try {
			Collection coll = new ArrayList();
			coll.add("10");
			coll.add("9");
			coll.add("8");
			coll.add("7");
			coll.add("6");
			coll.add("5");
			Iterator it = coll.iterator();
			while(it.hasNext())
				Debug.prtOut(it.next());
			Vector v = new Vector();
			v.add("10");
			v.add("9");
			v.add("8");
			v.add("7");
			v.add("6");
			v.add("5");
			Iterator it1 = v.iterator();
			while(it1.hasNext())
				Debug.prtOut(it1.next());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 针对proguard混淆文件
	 * @param path
	 */
	public static void listDir(String path){
		try{
			File[] files = getFiles(path, null);
			for (int i = 0; i < files.length; i++) {
				File f1 = files[i];
				if (f1.isDirectory()) {
					Debug.prtOut("-keep public class " + f1.getPath() + ".**");
					listDir(f1.getPath());
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		DBTransaction tranc = null;
		try {
			// Turns on debug output, copies the directory tree, then prints the first column of
			// every row of asdbtemplate.k_key.
			Debug.DEBUG = true;
			copyDir2("D:/univPlat/E\u5ba1\u901a/mysql5/asdbtemplate","D:/univPlat/E\u5ba1\u901a/mysql5/data/asdbtemplate");
		    tranc = new DBTransaction(false);
		    String sql = "select * from asdbtemplate.k_key";
		    Connection conn = tranc.getConnection();
		    java.sql.Statement st = conn.createStatement();
		    java.sql.ResultSet rs = st.executeQuery(sql);
		    while(rs.next()){
		        System.out.println(rs.getString(1));
		    }
		} catch(Exception ex){
			// System.exit here ends the JVM, so the finally block does not run on this path.
			System.exit(0);
		} finally{
			tranc.close();
		}
	}

}

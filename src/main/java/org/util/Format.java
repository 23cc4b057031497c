package org.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 格式转换工具
 */
public class Format {

  private int precision;
  private char fmt;
  private java.text.Format format;
  private Date date;


  /**
	 * 转日期格式
	 * @param str 参数：日期字符串
	 * @return Date 返回：日期
	 */
  public Date translateStr2Date(String str) {

    format =  new SimpleDateFormat("yyyy-MM-dd");
    try {
      // On a parse failure null is returned.
      date =(Date)format.parseObject(str);
    }
    catch (ParseException ex) {
      ex.printStackTrace();
      date = null;
    }
    return date;
  }//end of method

  /**
   * 转日期格式（按yyyy-MM-dd HH:mm:ss Z解析传入的字符串）
   * @param str 参数：日期字符串
   * @return Date 返回：日期
   */
  public Date translateStr2DT(String str) {

    format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    try {
      date =(Date)format.parseObject(str);
    }
    catch (ParseException ex) {
      ex.printStackTrace();
      date = null;
    }
    return date;
  }//end of method
  
  //重复一个字符
  /** 
  c : 重复的字符
  n : 重复的次数
  */
  
  private static String repeat(char c, int n) {
    if (n <= 0) {
      return "";
    }
    final StringBuffer s = new StringBuffer(n);
    for (int i=0; i<n; i++) {
      s.append(c);
    }
    return s.toString();
  }

	/** 
	* null或"null"返回空串
	*/	
	public static String form(String s){
	
		if(s == null) return "";
		// The trim only affects the comparison; other strings are returned untrimmed.
		if(s.trim().equalsIgnoreCase("null")) return "";
		return s;
	}


	/**转换成2^n进制，d为各位使用的字符表
	*/
  public static String convert(long x,int n,String d) {
    if(x == 0)
      return "0";
    String r="";
    // This masks the low n bits. Each loop takes one digit and shifts right unsigned, so a
    // negative x still ends after at most ceil(64/n) digits. d needs at least 2^n characters.
    // Example: x=130 with n=6 gives digits 2 and 2, which is "CC" with the 64-character table.
    int m = 1 << n;
    m--;
    while (x!=0) {
      r = String.valueOf(d.charAt((int)(x & m))) + r;
      x >>>= n;
    }
    return r;
  }

}

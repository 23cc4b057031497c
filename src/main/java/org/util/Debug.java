/*
 * Prints values for debugging to standard output or standard error only while the static DEBUG
 * flag is true, and appends text to a conn.log found on the classpath. Scalar overloads turn the
 * value into text and hand it to prtOut(String) or prtErr(String), which do the flag and null
 * checks; array overloads print every element followed by " | " on one line. writeLog writes to
 * the file whatever DEBUG is.
 */
package org.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * 调试输出工具，仅在DEBUG为true时输出
 */
public class Debug {
	
	/**
	 * Static and public, so setting it affects every caller at once; it starts off.
	 */
	public static boolean DEBUG = false;
	
	public Debug() {
		
	}
	
	public static void prtOut(int o){
		
		prtOut(String.valueOf(o));
	}
	
	public static void prtOut(boolean o){
		
		prtOut(String.valueOf(o));
	}
	
	public static void prtOut(char o){
		
		prtOut(String.valueOf(o));
	}
	
	/** 
	* 以" | "分隔输出数组元素
	*/	
	public static void prtOut(int[] o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		// An array {1, 2} prints "1 | 2 | " and then a newline; an empty array prints just the
		// newline.
		for(int i = 0;i<o.length;i++){
			System.out.print(String.valueOf(o[i])); 
			System.out.print(" | ");
		}
		System.out.print("\n");
	}
	
	public static void prtOut(double o){
		
		prtOut(String.valueOf(o));
	}	
	
	public static void prtOut(double[] o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		for(int i = 0;i<o.length;i++){
			System.out.print(String.valueOf(o[i])); 
			System.out.print(" | ");
		}
		System.out.print("\n");
	}
	
	public static void prtOut(Object o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		prtOut(String.valueOf(o));
	}
	
	public static void prtOut(String o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		System.out.println(o); 
	}
	
	public static void prtOut(float o){
		
		prtOut(String.valueOf(o));
	}	
	
	public static void prtOut(float[] o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		for(int i = 0;i<o.length;i++){
			System.out.print(String.valueOf(o[i])); 
			System.out.print(" | ");
		}
		System.out.print("\n");
	}
	
	
	
	public static void prtErr(Object o){
		
		if(!DEBUG) return;
		// With no null check here, String.valueOf turns null into the text "null".
		System.err.println(String.valueOf(o)); 
	}
	
	public static void prtErr(Object[] o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		for(int i = 0;i<o.length;i++){
			System.err.print(String.valueOf(o[i])); 
			System.err.print(" | ");
		}
		System.err.print("\n");
	}
	
	public static void prtErr(boolean o){
		if(!DEBUG) return;
		prtErr(String.valueOf(o));		
	}
	
	public static void prtErr(String o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		System.err.println(o);
	}
	
	public static void prtErr(char o){
		
		if(!DEBUG) return; 
		prtErr(String.valueOf(o));
	}	
	
	public static void prtOut(Object[] o){
		
		if(!DEBUG) return; 
		if(o == null) return;
		for(int i = 0;i<o.length;i++){
			System.out.print(String.valueOf(o[i])); 
			System.out.print(" | ");
		}
		System.out.print("\n");
	}
    
  /**
   * 获取类路径下文件的路径
   * @param file :要获取的文件
   * @return String :文件路径
   */
  private static String getClassRootPath(String file){
      URL url=null;
      try {
        // The file must already exist as a resource visible to Debug's class loader; otherwise url
        // stays null and nothing is written.
        url = (new Debug()).getClass().getClassLoader().getResource(file);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      
      String path=null;
      // This notice goes to standard error even when DEBUG is false.
      if(url==null) System.err.println("读取日志文件出错！");
      else path=url.getPath(); 
      prtErr("path="+path);      
      return path;
  }
    
  /**
   * 追加写入日志文件conn.log
   * @param text 参数：要写入的文本
   */ 
  public static void writeLog(String text){
	String file = "conn.log";
    String path = getClassRootPath(file);
    if (path == null) return; //类路径下没有日志文件，已提示
    try {
	//以追加方式打开日志文件
      FileWriter theFile = new FileWriter(
          path, true);
      PrintWriter out = new PrintWriter(theFile);
      // Echoed to standard error only in debug mode; the file line is written either way.
      prtErr(text);
      out.println(text);
      out.close(); //关闭文件
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }  


}

/*
 * Java binding for the native Rockey2 dongle library. When the class loads, the static block
 * copies both DLLs from the classpath root into a system directory taken from java.library.path,
 * skipping any that are already there. It then loads the JRockey2 library so the native methods
 * can bind. Copy errors are only printed, so the library load is still tried and fails if the
 * library cannot be found.
 */
package org.solletra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * Title: JRockey2.dll native method.</p>
 *
 *
 */
public class JRockey2 {
  /**
   * The static block reads these names during class initialisation, so changing them afterwards
   * does not change which files are copied.
   */
  public static String dll = "JRockey2.dll";
  public static String dll2 = "Rockey2.dll";
  // misc constants
  public final static int AUTO_MODE = 0;
  public final static int HID_MODE = 0xFFFFFFFF; // -1

  public final static int ROCKEY2_DISABLE_WRITE_PROTECT = 0x00;
  public final static int  ROCKEY2_ENSABLE_WRITE_PROTECT = 0x01;

  // return codes
  public final static int RY2ERR_SUCCESS = 0;
  /**
   * Status codes from the native calls. Success is zero and every listed failure is negative.
   */
  public final static int RY2ERR_NO_SUCH_DEVICE = -1609564159;
  public final static int RY2ERR_NOT_OPENED_DEVICE = -1609564158;
  public final static int RY2ERR_WRONG_UID = -1609564157;
  public final static int RY2ERR_WRONG_INDEX = -1609564156;
  public final static int RY2ERR_TOO_LONG_SEED = -1609564155;
  public final static int RY2ERR_WRITE_PROTECT = -1609564154;
  public final static int RY2ERR_OPEN_DEVICE = -1609564153;
  public final static int RY2ERR_READ_REPORT = -1609564152;
  public final static int RY2ERR_WRITE_REPORT = -1609564151;
  public final static int RY2ERR_SETUP_DI_GET_DEVICE_INTERFACE_DETAIL = -1609564150;
  public final static int RY2ERR_GET_ATTRIBUTES = -1609564149;
  public final static int RY2ERR_GET_PREPARSED_DATA = -1609564148;
  public final static int RY2ERR_GETCAPS = -1609564147;
  public final static int RY2ERR_FREE_PREPARSED_DATA = -1609564146;
  public final static int RY2ERR_FLUSH_QUEUE = -1609564145;
  public final static int RY2ERR_SETUP_DI_CLASS_DEVS = -1609564144;
  public final static int RY2ERR_GET_SERIAL = -1609564143;
  public final static int RY2ERR_GET_PRODUCT_STRING = -1609564142;
  public final static int RY2ERR_TOO_LONG_DEVICE_DETAIL = -1609564141;
  public final static int RY2ERR_UNKNOWN_DEVICE = -1609564128;
  public final static int RY2ERR_VERIFY = -1609564127;
  public final static int RY2ERR_UNKNOWN_ERROR = -1609498625;

  /**
   * Holds the Class looked up by getCurClassPath so that it is resolved only once.
   */
  static Class classCache;

  //散步系统级别的dll
  static {

    JRockey2.copy2System32(dll);
    JRockey2.copy2System32(dll2);

    // On Windows this name maps to JRockey2.dll, which is searched for on java.library.path, the
    // same path the copies targeted.
    System.loadLibrary("JRockey2");
  }
  /**
   * 获得系统路径
   * @return String
   */
  private static String getSystemPath() {
    String sysPathKey = "java.library.path";
    Properties prop = System.getProperties();

    //把java.library.path中包括的路径赋给sysPath
    String sysPathValue = prop.getProperty(sysPathKey);
    if (sysPathValue != null) {
      String[] paths = sysPathValue.split(";"); //以分号隔开的路径
      for (int i = 0; i < paths.length; i++) {
        // Matching is case-sensitive. C:\Windows\System32 contains neither "system32" nor
        // "system", so that entry is passed over.
        if (paths[i].indexOf("system32") != -1) {
          return paths[i];
        }
      }
      for (int i = 0; i < paths.length; i++) {
        if (paths[i].indexOf("system") != -1) {
          return paths[i];
        }
      }
      // When no entry matches, the whole unsplit value is returned and becomes the base of the DLL
      // path.
      return sysPathValue;
    }
    else {
      // Used only when java.library.path is unset.
      sysPathValue = "c:\\windows\\system32";
    }
    return sysPathValue;
  }

  /**
   * 当前类文件路径
   *
   * @return String
   */
  private static String getCurClassPath() {
    Class c = classCache;
    if (c == null) {
      try {
        c = Class.forName("org.solletra.JRockey2");
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      classCache = c;
    }

    // getResource("") gives the classpath root for this loader. URL.getPath keeps
    // percent-encoding, so a space appears as %20.
    URL url = c.getClassLoader().getResource("");
    String path = null;
    if (url == null) {
      System.err.println("\u53d6\u5730\u5740\u51fa\u9519\uff01");
      // A null result reaches copy2System32 as the text "null" in front of the DLL name, so the
      // open fails and the error is only printed.
      return null;
    }
    else {
      return url.getPath();
    }
  }

  /**
   * 拷贝需要dll到system32目录
   * @param dllFile String
   */
  private static void copy2System32(String dllFile) {
    // An existing file at this target is never overwritten.
    String path = new StringBuffer(String.valueOf(JRockey2.getSystemPath())).append("\\").append(dllFile).toString();
    File fdll = new File(path);
    if (!fdll.exists()) {

      try {
        // The source is the DLL at the classpath root, and it is copied one byte at a time.
        FileInputStream in = new FileInputStream(new StringBuffer(String.valueOf(JRockey2.getCurClassPath())).append(dllFile).toString());
        FileOutputStream out = new FileOutputStream(fdll);
        int bRead = -1;
        while ( (bRead = in.read()) != -1) {
          out.write(bRead);
        }
        out.close();
        in.close();
        out = null;
        in = null;
        fdll = null;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 按操作系统名称拷贝dll到固定的system32目录
   * @param dllFile String
   */
  private static void copy2System32_(String dllFile) {
    // Chooses the target from os.name instead of java.library.path. The three named systems share
    // one fixed directory, and any other name gets the default.
    String osName = System.getProperty("os.name");
    String path = new StringBuffer("c:/windows/system32/").append(dllFile).toString();

    if (osName.equals("Windows NT")) {
      path = new StringBuffer("C:/WINNT/system32/").append(dllFile).toString();
    }
    else if (osName.equals("Windows 95")) {
      path = new StringBuffer("C:/WINNT/system32/").append(dllFile).toString();
    }
    else if (osName.equals("Windows 2000")) {
      path = new StringBuffer("C:/WINNT/system32/").append(dllFile).toString();
    }

    File fdll = new File(path);
    if (!fdll.exists()) {

      try {
        FileInputStream in = new FileInputStream(new StringBuffer(String.valueOf(JRockey2.getCurClassPath())).append(dllFile).toString());
        FileOutputStream out = new FileOutputStream(fdll);
        int bRead = -1;
        while ( (bRead = in.read()) != -1) {
          out.write(bRead);
        }
        out.close();
        in.close();
        out = null;
        in = null;
        fdll = null;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  //扫描当前的锁
  public native int RY2_Find();

    //打开当前的锁
    public native int RY2_Open(int index, int mode, int[] handle);

    //关闭当前的锁
    public native void RY2_Close(int handle);

    //产生当前的锁的UID
    public native int RY2_GenUID(int handle, int[] uid, byte[] seed,
                                 int seedLength);

    //读锁
    public native int RY2_Read(int handle, int index, byte[] buffer);

    //写锁
    public native int RY2_Write(int handle, int index, byte[] data);

  /**
   * Loading the class for main runs the static block first, so the copies and the library load
   * happen before anything here.
   */
  public static void main(String[] args) {
    Properties prop = System.getProperties();
    Set set = prop.entrySet();
    Iterator iter = set.iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
    }
    System.out.println(JRockey2.getSystemPath());
    // Tries to copy a file named literally "dll" from the classpath root.
    JRockey2.copy2System32("dll");
  }

}

/*
 * Unit tests for the org.util helpers and AppException. They cover UUID strings, date parsing and
 * number conversion in Format, Debug's console switch and log file, Log4j's demo main,
 * AppException's codes and causes, and Config's session helpers run inside a real container
 * request through WebHost.fetch. Tests that switch Debug.DEBUG or System.out put them back in
 * finally blocks.
 */
package org.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.solletra.WebHost;
import org.sydetix.AppException;
import org.vo.Uvo;

public class UtilTest {

  @Test
  public void uuidIsThirtyTwoHexDigitsAndNew() {
    String a = UuidGenerator.generate();
    String b = UuidGenerator.generate(this);
    // Both overloads are expected to give 32 uppercase hex digits, and two calls in a row must
    // differ.
    assertTrue(a.matches("[0-9A-F]{32}"));
    assertTrue(b.matches("[0-9A-F]{32}"));
    assertFalse(a.equals(UuidGenerator.generate()));
  }

  @Test
  public void formatRules() throws Exception {
    Format f = new Format();
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2006-01-18"), f.translateStr2Date("2006-01-18"));
    // Any text not in yyyy-MM-dd form, such as a day-first date, is expected to give null rather
    // than throw.
    assertNull(f.translateStr2Date("18/01/2006"));
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse("2006-02-03 04:05:06 +0800"),
        f.translateStr2DT("2006-02-03 04:05:06 +0800"));
    // 130 = 2×64 + 2, and index 2 of the 64-symbol alphabet is C, which matches the expected CC.
    // Zero still yields one digit, the alphabet's first symbol.
    assertEquals("CC", Format.convert(130, 6, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.$"));
    assertEquals("0", Format.convert(0, 6, "01"));
    // A padded NULL becomes the empty string, while any other text comes back with its spaces
    // kept.
    assertEquals("", Format.form(" NULL "));
    assertEquals(" a ", Format.form(" a "));
  }

  @Test
  public void debugPrintsOnlyWhenOnAndLogAppends() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      Debug.prtOut("hidden");
      Debug.DEBUG = true;
      Debug.prtOut("shown");
      Debug.prtOut(new int[] {1, 2});
    } finally {
      Debug.DEBUG = false;
      System.setOut(old);
    }
    // Only calls made while DEBUG is on print. An int array prints each element followed by " | ".
    assertEquals("shown\n1 | 2 | \n", out.toString("UTF-8"));
    // conn.log is found on the class path. writeLog is expected to append the UTF-8 bytes of the
    // text plus one newline, so the file grows by exactly that count.
    File log = new File(getClass().getClassLoader().getResource("conn.log").getPath());
    long before = log.length();
    Debug.writeLog("日志行");
    assertEquals(before + "日志行\n".getBytes("UTF-8").length, log.length());
  }

  @Test
  public void log4jMainWritesItsFile() throws Exception {
    File f = new File(System.getProperty("java.io.tmpdir"), "test2.out");
    // The old output is deleted first so that an earlier run cannot satisfy the check.
    f.delete();
    Log4j.main(new String[0]);
    assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").indexOf("haha") != -1);
  }

  @Test
  public void appExceptionCodesAndCauses() {
    Exception root = new IllegalStateException("根");
    AppException inner = new AppException(7, "内", root);
    AppException outer = new AppException(inner);
    assertEquals(7, inner.getErrCode());
    // Wrapping keeps the innermost cause: outer reports root as its root cause and its toString,
    // while an exception built without a cause is its own root.
    assertSame(root, outer.getRootCause());
    assertEquals(root.toString(), outer.toString());
    AppException plain = new AppException("消息");
    assertSame(plain, plain.getRootCause());
    // Appending null still adds the full-width separator. The code defaults to 0, and the
    // code-only constructor leaves the message empty.
    plain.appandMessage(null);
    assertEquals("消息；", plain.getMessage());
    assertEquals(0, plain.getErrCode());
    assertEquals("", new AppException(3).getMessage());
  }

  @Test
  public void sessionHelpersOnAContainerSession() throws Exception {
    // Runs the servlet at /s inside the container and returns the response body. Every check is
    // gathered into one string so that it can be asserted outside the request.
    WebHost r = WebHost.fetch(new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
        HttpSession s = req.getSession(true);
        StringBuffer sb = new StringBuffer();
        sb.append(Config.isSignOn(s)).append(Config.getCurUser(s).fields().size()).append(Config.getErrMess(s));
        Uvo user = new Uvo();
        user.set("name", "张三");
        Config.setSession(s, Config.ISSIGNON, Boolean.TRUE);
        Config.setSession(s, Config.CURUSER, user);
        Config.setSession(s, Config.ERRORMESS, new AppException("错"));
        sb.append('|').append(Config.isSignOn(s)).append(Config.getCurUser(s).getString("NAME"))
            .append(Config.getErrMess(s).getMessage()).append(Config.getSession(s, Config.ISSIGNON));
        Config.setSession(s, Config.ERRORMESS, "not an exception");
        sb.append('|').append(Config.getErrMess(s));
        Config.delSession(s);
        sb.append('|').append(Config.isSignOn(s));
        res.setCharacterEncoding("UTF-8");
        res.getWriter().print(sb);
      }
    }, "/s");
    // Before setting, the session shows not signed on, a user with no fields and no error. After
    // setting, it shows signed on, the name set as name read back as NAME, the error text and the
    // stored Boolean. A non-exception under ERRORMESS reads as null, and delSession clears the
    // sign-on flag.
    assertEquals("false0null|true张三错true|null|false", new String(r.body, "UTF-8"));
  }
}

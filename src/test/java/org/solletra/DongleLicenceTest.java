/*
 * Checks that with no hardware dongle attached and no bind token, each licence class reports an
 * unregistered or no-dongle state and zero licensed users, and that a bind dated in the past is
 * written but not valid. Every test runs with user.home pointed at a fresh temporary directory,
 * and the previous value is put back afterwards. The static dateDog fields of two classes are
 * reset to "0" before each test, since as statics they would otherwise keep whatever value an
 * earlier test left.
 */
package org.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** With no dongle and no token, every licence check must go on refusing. */
public class DongleLicenceTest {
  String home;

  @Before
  public void tempHome() throws Exception {
    home = System.getProperty("user.home");
    // Each test gets its own empty home directory, so files one test writes there are not seen by
    // the next.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    JRockey2Opp1.dateDog = "0";
    JRockey2Opp_Black.dateDog = "0";
  }

  @After
  public void restoreHome() {
    System.setProperty("user.home", home);
  }

  /**
   * Bind data whose sysDa date, 2008-01-01, lies in the past, so a bind made from it exists
   * (isBind true) but is not valid (isValidBind false).
   */
  private static Map pastBind() {
    Map m = new HashMap();
    m.put("sysId", "audit");
    m.put("sysUs", "50");
    m.put("sysDa", "2008-01-01");
    return m;
  }

  @Test
  public void rockey2OppIsUnregistered() throws Exception {
    JRockey2Opp.getDogState();
    assertEquals("未注册版，并发限制", JRockey2Opp.getUsbDogState());
    assertEquals(0, JRockey2Opp.getUserLic());
    assertTrue(JRockey2Opp.readInfo().isEmpty());
    assertEquals("", MatechDES.readDog());
    try {
      // writeInfo on this class must throw; the empty catch is the passing path.
      JRockey2Opp.writeInfo(pastBind());
      fail();
    } catch (Exception e) {
    }
    // resolveInfo reads plain semicolon-separated key=value text into a map.
    Map plain = JRockey2Opp.resolveInfo("sysCn=审计;sysId=audit;sysUs=5;");
    assertEquals("audit", plain.get("sysId"));
    assertEquals("5", plain.get("sysUs"));
    // The same kind of text, DES-encrypted and hex-encoded, must decode back to the same pairs, so
    // resolveInfo accepts both forms.
    String hex = DelPublic.bytes2HEX(new DelEncrypt().encryptWithDES("sysVn=企业版;sysDa=0;".getBytes("utf8")));
    Map enc = JRockey2Opp.resolveInfo(hex);
    assertEquals("企业版", enc.get("sysVn"));
    assertEquals("0", enc.get("sysDa"));
  }

  @Test
  public void rockey2Opp1FindsNoDongleAndPastBindExpires() throws Exception {
    JRockey2Opp1.getDogState();
    assertEquals("无狗", JRockey2Opp1.getUsbDogState());
    assertEquals(0, JRockey2Opp1.getUserLic());
    assertFalse(JRockey2Opp1.getDog());
    JRockey2Opp1.writeInfo(pastBind());
    assertTrue(new File(JRockey2Opp1.getBindFile()).exists());
    // Puts dateDog back to "0" after writeInfo, so the bind checks start from the same value as at
    // setup.
    JRockey2Opp1.dateDog = "0";
    assertTrue(JRockey2Opp1.isBind());
    assertFalse(JRockey2Opp1.isValidBind());
    JRockey2Opp1.getDogState();
    assertEquals("无狗", JRockey2Opp1.getUsbDogState());
    assertEquals(0, JRockey2Opp1.getUserLic());
    assertFalse(JRockey2Opp1.getDog());
  }

  @Test
  public void blackFindsNoDongleAndPastBindExpires() throws Exception {
    JRockey2Opp_Black.getDogState();
    assertEquals("无狗", JRockey2Opp_Black.getUsbDogState());
    assertEquals(0, JRockey2Opp_Black.getUserLic());
    // The bind is written through JRockey2Opp1, and the Black class is expected to see that same
    // bind.
    JRockey2Opp1.writeInfo(pastBind());
    assertTrue(JRockey2Opp_Black.isBind());
    assertFalse(JRockey2Opp_Black.isValidBind());
    JRockey2Opp_Black.getDogState();
    assertEquals("无狗", JRockey2Opp_Black.getUsbDogState());
    assertEquals(0, JRockey2Opp_Black.getUserLic());
  }

  @Test
  public void tokenBindClassRefusesToLoad() throws Exception {
    PrintStream old = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Captures System.err as UTF-8 so the message printed while the class fails to initialise can
    // be searched.
    System.setErr(new PrintStream(err, true, "UTF-8"));
    try {
      // Loading the class runs its static initialiser, which must fail with
      // ExceptionInInitializerError when no token is present.
      Class.forName("org.solletra.JRockey2Opp_bind");
      fail();
    } catch (ExceptionInInitializerError e) {
    } finally {
      // Restored in finally so stderr is back to normal whether or not loading failed.
      System.setErr(old);
    }
    assertTrue(err.toString("UTF-8").indexOf("硬件ID或密码错误，您无权访问！") != -1);
  }

  @Test
  public void mainsEndUnregistered() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      // Three main methods print into one captured stdout; the no-dongle state and the zero user
      // count must appear somewhere in it.
      JRockey2.main(new String[0]);
      JRockey2Opp1.main(new String[0]);
      JRockey2Opp_Black.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    assertTrue(out.toString("UTF-8").indexOf("狗状态：无狗") != -1);
    assertTrue(out.toString("UTF-8").indexOf("狗用户数：0") != -1);
    assertEquals(0, JRockey2Opp.getUserLic());
    assertEquals(0, JRockey2Opp_Black.getUserLic());
  }
}

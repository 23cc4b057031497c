/*
 * Drives the online update flow against a local site that SiteStub serves on port 8765. It covers
 * version comparison through readme.txt files, downloading and unpacking an update jar into the
 * war's help/update folder, copying it over the program and cleaning up, exporting and importing
 * table data through the same folder, and the lock upgrade path. The site and client directories
 * are built once for the class. The war's help/readme.txt is written with reload=0, and any test
 * that changes it puts it back.
 */
package org.solletra.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.db.DBTransaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solletra.DelPublic;
import org.solletra.JRockey2Opp;

import com.sun.net.httpserver.HttpServer;

import sitestub.SiteStub;

public class DelUpdatOnLineTest {
  static HttpServer site;
  static File siteDir, clientDir;
  /**
   * The paths below are joined directly onto this string.
   */
  static String war = DelPublic.getWarPath();
  static String base;

  static void write(File f, String s) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), s.getBytes("UTF-8"));
  }

  /**
   * Each entry's content is its own name, so a copied file can be checked by reading it.
   */
  static void jar(File f, String[] names) throws Exception {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
    for (int i = 0; i < names.length; i++) {
      out.putNextEntry(new ZipEntry(names[i]));
      out.write(names[i].getBytes());
    }
    out.close();
  }

  @BeforeClass
  public static void sites() throws Exception {
    siteDir = Files.createTempDirectory("site").toFile();
    clientDir = Files.createTempDirectory("client").toFile();
    write(new File(siteDir, "readme.txt"), "version=2.0;");
    write(new File(clientDir, "readme.txt"), "version=1.0;");
    // update.jar holds a top-level file and a nested one, so unpacking must create subfolders.
    jar(new File(siteDir, "update.jar"), new String[] {"upd_new.txt", "upd_dir/inner.txt"});
    jar(new File(siteDir, "lock.jar"), new String[] {"other"});
    site = SiteStub.start(8765, siteDir.getPath());
    base = "http://127.0.0.1:8765";
    write(new File(war + "help/readme.txt"), "reload=0");
  }

  @AfterClass
  public static void stop() {
    site.stop(0);
  }

  @Test
  public void compareVersionAndReloadFlag() throws Exception {
    DelUpdatOnLine u = new DelUpdatOnLine();
    // "true" when the first location's readme has the higher version, 2.0 against 1.0; getNewVer
    // then holds 2.0.
    assertEquals("true", u.compareVersion(base, clientDir.toURI().toString()));
    assertEquals(2.0f, u.getNewVer(), 0f);
    assertEquals("false", u.compareVersion(clientDir.toURI().toString(), base));
    // With reload=1 in the war's readme the answer is "true" even though the first version is
    // lower; finally restores reload=0 for the other tests.
    write(new File(war + "help/readme.txt"), "reload=1");
    try {
      assertEquals("true", u.compareVersion(clientDir.toURI().toString(), base));
    } finally {
      write(new File(war + "help/readme.txt"), "reload=0");
    }
    // A readme that cannot be fetched gives the connection-error message instead of true or false.
    assertEquals("连接远程服务器出错，请检查本地网络！", u.compareVersion(base + "/none", base));
  }

  @Test
  public void downloadValidateUpgradeAndClean() throws Exception {
    DelUpdatOnLine u = new DelUpdatOnLine();
    // A missing file yields a message carrying the URL and HTTP status 404.
    assertEquals("连接到远程服务器" + base + "/none.jar失败,返回代码:404", u.download(base + "/none.jar"));
    assertEquals("true", u.download(base + "/update.jar"));
    // After validate, the nested file exists under help/update, so the download has been unpacked
    // there.
    assertTrue(u.validate());
    assertTrue(new File(war + "help/update/upd_dir/inner.txt").exists());
    // upgradeProgram copies the unpacked tree into the war root; clean then removes help/update.
    assertTrue(u.upgradeProgram());
    assertEquals("upd_dir/inner.txt", new String(Files.readAllBytes(new File(war, "upd_dir/inner.txt").toPath())));
    assertTrue(new File(war, "upd_new.txt").exists());
    assertTrue(u.clean());
    assertFalse(new File(war + "help/update").exists());
  }

  @Test
  public void exportAndImportDataThroughTheUpdateFolder() throws Exception {
    // The export script names table t_upd with primary key id and the select statement that picks
    // its rows.
    write(new File(war + "help/update/data.xml"), "<extract><database><MAXROW>5000</MAXROW><AUTOINCREASE>,</AUTOINCREASE></database>"
        + "<row><main><table>t_upd</table><pk>id</pk><sql>select * from t_upd where id (more) 0</sql></main></row></extract>");
    DBTransaction t = new DBTransaction(false);
    t.executeUpdate1("create table if not exists t_upd (id int, name varchar(20))");
    t.executeUpdate1("delete from t_upd");
    t.executeUpdate1("insert into t_upd values (1, '一'), (2, '二')");
    // dbExport writes help/update/data/data.zip; upgradeDB loads the rows back and removes the
    // zip.
    new DelUpdatOnLine().dbExport(null);
    assertTrue(new File(war + "help/update/data/data.zip").exists());
    t.executeUpdate1("delete from t_upd");
    assertTrue(new DelUpdatOnLine().upgradeDB());
    ResultSet rs = t.executeQuery1("select group_concat(concat(id, name) order by id) from t_upd");
    rs.next();
    assertEquals("1一,2二", rs.getString(1));
    assertFalse(new File(war + "help/update/data/data.zip").exists());
    // The second script adds an update on a table that does not exist, so upgradeDB must return
    // false and the exported rows must not appear in t_upd.
    write(new File(war + "help/update/data.xml"), "<extract><database><MAXROW>5000</MAXROW><AUTOINCREASE>,</AUTOINCREASE></database>"
        + "<row><main><table>t_upd</table><sql>select * from t_upd</sql></main><update><u1>update nosuch set a=1</u1></update></row></extract>");
    new DelUpdatOnLine().dbExport(null);
    t.executeUpdate1("delete from t_upd");
    assertFalse(new DelUpdatOnLine().upgradeDB());
    rs = t.executeQuery1("select count(*) from t_upd");
    rs.next();
    assertEquals(0, rs.getInt(1));
    t.close();
    new DelUpdatOnLine().clean();
  }

  @Test
  public void lockUpgradeRefusesWithoutDongle() throws Exception {
    DelUpdatOnLine u = new DelUpdatOnLine();
    // Without a dongle the lock info map is empty, yet lock.jar still downloads into help; the
    // upgrade itself is refused with a message, and the dongle state stays unregistered with zero
    // users.
    Map info = u.getLockInfo();
    assertTrue(info.isEmpty());
    assertTrue(u.downloadLockFile(info));
    assertTrue(new File(war + "help/lock.jar").exists());
    assertEquals("你的锁不支持在线升级，请与示例公司联系！", u.upgradeLockFile(info));
    JRockey2Opp.getDogState();
    assertEquals(0, JRockey2Opp.getUserLic());
    assertEquals("未注册版，并发限制", JRockey2Opp.getUsbDogState());
  }
}

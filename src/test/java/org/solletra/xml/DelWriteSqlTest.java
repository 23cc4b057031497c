/*
 * Tests DelWriteSql against a live MariaDB database. One test builds a CREATE TABLE statement from
 * another table's columns and runs it; the other writes SQL script files and appends to them. Both
 * depend on shared static state: Config.AutoIncrease, and the append handle that DelWriteSql's
 * finalize clears.
 */
package org.solletra.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.db.DBTransaction;
import org.junit.Test;
import org.util.Config;

public class DelWriteSqlTest {

  @Test
  public void createTableSqlFromColumnsRunsOnMariaDB() throws Exception {
    DBTransaction t = new DBTransaction(false);
    try {
      t.executeUpdate1("create table if not exists t_src (id int primary key, name varchar(20), amount decimal(10,2), note text)");
      t.executeUpdate1("drop table if exists t_copy");
      Config.AutoIncrease = ",";
      DelPublic pub = new DelPublic();
      pub.setTransaction(t);
      pub.setRsBySql("select * from t_src limit 1");
      Collection cols = pub.getElements("t_src");
      pub.closeRsPsp();
      String sql = new DelWriteSql().createTableSql("t_copy", cols);
      assertTrue(sql, sql.indexOf("NOT NULL") != -1);
      assertTrue(sql, sql.indexOf("VARCHAR(20)") != -1);
      // A trailing ';' is stripped after trimming, so executeUpdate1 gets a single bare statement.
      t.executeUpdate1(sql.trim().replaceAll(";$", ""));
      t.executeUpdate1("insert into t_copy values (1, 'x', 2.50, 'n')");
      // t_src has four columns. With ",id," in AutoIncrease the test expects three. A second
      // DelPublic then opens and closes its own result set on another connection, and pub must
      // still report three.
      Config.AutoIncrease = ",id,";
      pub.setRsBySql("select * from t_src limit 1");
      DelPublic other = new DelPublic();
      other.setTransaction(new DBTransaction(false));
      other.setRsBySql("select 1");
      assertEquals(3, pub.getElements("t_src").size());
      other.closeRsPsp();
      assertEquals(3, pub.getElements("t_src").size());
      other.getTransaction().close();
    } finally {
      t.close();
    }
  }

  @Test
  public void writesScriptFiles() throws Exception {
    // finalize() of any dropped DelWriteSql clears the shared append handle: let those run first
    System.gc();
    System.runFinalization();
    File dir = Files.createTempDirectory("sql").toFile();
    DelWriteSql w = new DelWriteSql();
    String remark = w.remarkDB();
    assertTrue(remark.startsWith("--===="));
    assertTrue(remark.indexOf("MYSQL VERSION 5.05") != -1);
    String f = new File(dir, "a.sql").getPath();
    assertTrue(w.writeToFile(f, remark));
    DelWriteSql.appendToFile("select 1;\n", f);
    // The file is read back only after finalize, so the text appended through the shared handle is
    // expected to be on disk by then.
    w.finalize();
    String text = new String(Files.readAllBytes(new File(f).toPath()), "UTF-8");
    assertTrue(text.startsWith(remark));
    assertTrue(text.endsWith("select 1;\n"));
    try {
      // No folder has been set yet, so writing a named buffer is expected to throw the path-error
      // message.
      w.writeToFile("m", new StringBuffer("x"));
      fail();
    } catch (Exception e) {
      assertEquals("导出文件路径有误！", e.getMessage());
    }
    w.setFilePath(dir.getPath());
    StringBuffer buf = new StringBuffer("select 2;");
    w.writeToFile("m", buf);
    assertEquals("select 2;\n", new String(Files.readAllBytes(new File(dir, "m.sql").toPath()), "UTF-8"));
    // The file gets the buffer's text plus a newline, and the buffer is expected to be emptied
    // once written.
    assertEquals(0, buf.length());
  }
}

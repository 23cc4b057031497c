/*
 * Tests DelDump's backup, restore and clear against a live database reached through DBTransaction.
 * setUp points the dump folder at a fresh temp directory, lists two tables in Config.tables, adds
 * a DelDump.map entry for t_page and refills both tables with known rows, including null text,
 * Chinese text and binary data. The tests then change or clear the data and check that restore
 * brings back the exact rows and bytes, and that each operation answers SUC.
 */
package org.solletra.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.db.DBTransaction;
import org.junit.Before;
import org.junit.Test;
import org.util.Config;

public class DelDumpTest {
  DBTransaction t;

  @Before
  public void setUp() throws Exception {
    DelDump.dumpPath = Files.createTempDirectory("dump").toString();
    Config.tables = new String[] {"t_dump", "t_page"};
    DelDump.map.put("t_page", "id|2");
    t = new DBTransaction(false);
    t.executeUpdate1("create table if not exists t_dump (id int, name varchar(50), data longblob)");
    t.executeUpdate1("create table if not exists t_page (id int, v varchar(20))");
    t.executeUpdate1("delete from t_dump");
    t.executeUpdate1("delete from t_page");
    t.executeUpdate1("insert into t_dump values (1, '名字', x'00FF10'), (2, null, x'01'), (3, '三', null)");
    for (int i = 1; i <= 5; i++) t.executeUpdate1("insert into t_page values (" + i + ", 'v" + i + "')");
  }

  private String rows(String sql) throws Exception {
    return rows(t, sql);
  }

  /** the first column of every row, each followed by ';' */
  static String rows(DBTransaction t, String sql) throws Exception {
    ResultSet rs = t.executeQuery1(sql);
    StringBuffer sb = new StringBuffer();
    while (rs.next()) sb.append(rs.getString(1)).append(';');
    t.closeStmt();
    return sb.toString();
  }

  @Test
  public void backupChangeRestoreGivesTheRowsBack() throws Exception {
    int maxRow = Config.maxRow, minRow = Config.minRow;
    // maxRow and minRow are set to 2 only for the backup and are put back in finally even if it
    // throws. With five t_page rows the test then expects a file named t_page2.xml beside the
    // archive.
    Config.maxRow = 2;
    Config.minRow = 2;
    try {
      assertEquals("SUC", DelDump.backupDB("b.zip"));
    } finally {
      Config.maxRow = maxRow;
      Config.minRow = minRow;
    }
    assertTrue(new File(DelDump.dumpPath, "b.zip").exists());
    assertTrue(new File(DelDump.dumpPath, "t_page2.xml").exists());
    t.executeUpdate1("update t_dump set name='改' where id=1");
    t.executeUpdate1("delete from t_page where id > 2");
    assertEquals("SUC", DelDump.restoreDB("b.zip"));
    assertEquals("1;2;3;4;5;", rows("select id from t_page order by id"));
    assertEquals("名字;null;三;", rows("select ifnull(name,'null') from t_dump order by id"));
    ResultSet rs = t.executeQuery1("select data from t_dump where id=1");
    rs.next();
    assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x10}, rs.getBytes(1));
    t.closeStmt();
    // After restore, the test expects exactly one entry left in the dump folder.
    assertTrue(new File(DelDump.dumpPath).list().length == 1);
  }

  @Test
  public void clearDeletesEveryRowAndRestoreOfMissingArchiveFails() throws Exception {
    // Only t_page is listed here, yet the test also expects t_dump to be empty after clearDB.
    Config.tables = new String[] {"t_page"};
    assertEquals("SUC", DelDump.clearDB());
    assertEquals("0;", rows("select count(*) from t_page"));
    assertEquals("0;", rows("select count(*) from t_dump"));
    // A missing archive gives a message that names it rather than SUC.
    assertTrue(DelDump.restoreDB("none.zip").indexOf("none.zip") != -1);
  }
}

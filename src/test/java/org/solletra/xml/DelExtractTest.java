/*
 * Tests DelExtract's export and import of table data as zip archives, driven mainly by
 * testExtract.xml under the class root, whose archives the tests expect in DIR. setUp rebuilds
 * t_emain and t_esub with two rows each and removes ext-prefixed rows from k_black. vars()
 * supplies the variable values passed to extract and import. The tests cover a full round trip, an
 * archive that lacks a table, configs with no variables or a broken row, the key range that
 * DelReadXml computes over several files, and the exec section run through imports.
 */
package org.solletra.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.db.DBTransaction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solletra.DelPublic;

public class DelExtractTest {
  /**
   * A bare file name: importsRunsTheExecSection joins it to DelPublic.getClassRoot() itself when a
   * full path is needed.
   */
  static final String CONF = "testExtract.xml";
  static final String DIR = "/tmp/asdb/testextract";
  DBTransaction t;

  @Before
  public void setUp() throws Exception {
    t = new DBTransaction(false);
    String[] sql = {
      "create table if not exists t_emain (id int primary key, name varchar(20), flag varchar(5))",
      "create table if not exists t_esub (mid int, note varchar(20))",
      "delete from t_emain", "delete from t_esub", "delete from k_black where id like 'ext%'",
      "insert into t_emain values (1, 'a', null), (2, 'b', null)",
      "insert into t_esub values (1, 'new'), (2, 'new')",
    };
    for (int i = 0; i < sql.length; i++) t.executeUpdate1(sql[i]);
  }

  @After
  public void tearDown() {
    t.close();
  }

  private String rows(String sql) throws Exception {
    return DelDumpTest.rows(t, sql);
  }

  /**
   * Raw HashMap of variable names to string values, shared by the extract and import calls of one
   * test.
   */
  private HashMap vars() {
    HashMap m = new HashMap();
    m.put("minId", "0");
    m.put("tag", "new");
    return m;
  }

  @Test
  public void extractThenImportOffsetsKeysAndAppliesSections() throws Exception {
    assertEquals("SUC", DelExtract.extractData(CONF, "e.zip", vars()));
    assertTrue(new File(DIR, "e.zip").exists());
    t.executeUpdate1("delete from t_esub");
    t.executeUpdate1("insert into t_esub values (9, 'old')");
    assertEquals("SUC", DelExtract.importData(CONF, "e.zip", vars()));
    // The expected rows show the imported copies of ids 1 and 2 landing as 3 and 4 after the
    // existing rows, with ! appended to name and flag set to D.
    assertEquals("1,a,null;2,b,null;3,a!,D;4,b!,D;",
        rows("select concat_ws(',', id, name, ifnull(flag, 'null')) from t_emain order by id"));
    // The (9,'old') row inserted before import is expected to be gone, and the sub rows are
    // expected to carry the main rows' new keys, 3 and 4.
    assertEquals("3;4;", rows("select mid from t_esub order by mid"));
    // Import is expected to remove both the archive and the xml files it unpacked into DIR.
    assertFalse(new File(DIR, "e.zip").exists());
    assertFalse(new File(DIR, "t_emain.xml").exists());
  }

  @Test
  public void archiveMissingATableIsRefused() throws Exception {
    // Builds by hand a zip that holds only t_esub.xml. The import must refuse it with a message
    // naming t_emain, and t_emain must keep its two rows.
    new File(DIR).mkdirs();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(DIR, "part.zip")));
    out.putNextEntry(new ZipEntry("t_esub.xml"));
    out.write("<root/>".getBytes());
    out.close();
    String r = DelExtract.importData(CONF, "part.zip", vars());
    assertTrue(r, r.indexOf("该恢复的包中缺少表t_emain") != -1);
    assertEquals("2;", rows("select count(*) from t_emain"));
  }

  /**
   * Writes a UTF-8 config into the class root with DIR as the extract path, MAXROW 5000,
   * AUTOINCREASE ",", and the given row elements inside the extract root.
   */
  private static void conf(String name, String rows) throws Exception {
    Files.write(new File(DelPublic.getClassRoot(), name).toPath(), ("<extract><database><EXTRACTPATH>" + DIR
        + "</EXTRACTPATH><MAXROW>5000</MAXROW><AUTOINCREASE>,</AUTOINCREASE></database>" + rows + "</extract>").getBytes("UTF-8"));
  }

  @Test
  public void noVariablesAndBrokenConfig() throws Exception {
    // The SQL holds a ${more} placeholder and extractData gets null instead of a variables map;
    // the test still expects SUC.
    conf("t_novars.xml", "<row><main><table>t_esub</table><sql>select * from t_esub where mid ${more} 1</sql></main></row>");
    assertEquals("SUC", DelExtract.extractData("t_novars.xml", "n.zip", null));
    // The second row's table is the placeholder ${+}. The import must not answer SUC and must
    // leave t_esub with its original mids 1 and 2.
    conf("t_broken.xml", "<row><main><table>t_esub</table></main></row><row><main><table>${+}</table></main></row>");
    String r = DelExtract.importData("t_broken.xml", "n.zip", vars());
    assertTrue(r, !"SUC".equals(r));
    assertEquals("1;2;", rows("select mid from t_esub order by mid"));
    DelExtract.setXml(CONF);
  }

  @Test
  public void keyRangeSpansEveryFileOfATable() throws Exception {
    File dir = Files.createTempDirectory("rx").toFile();
    Files.write(new File(dir, "t_esub.xml").toPath(), "<root><t_esub><mid>5</mid></t_esub><t_esub><mid>9</mid></t_esub></root>".getBytes());
    Files.write(new File(dir, "t_esub1.xml").toPath(), "<root><t_esub><mid>2</mid></t_esub><t_esub><mid>7</mid></t_esub></root>".getBytes());
    org.util.Config.AutoIncrease = ",";
    org.solletra.xml.DelPublic pub = new org.solletra.xml.DelPublic();
    pub.setTransaction(t);
    pub.setRsBySql("select mid from t_esub limit 1");
    DelReadXml rx = new DelReadXml();
    rx.setTransaction(t);
    // The query above is opened before getElements is called, the same order DelWriteSqlTest uses.
    long[] range = rx.createInsertSql(pub.getElements("t_esub"), "t_esub", dir.getPath(), "mid", null);
    // The two files hold mids 5 and 9, and 2 and 7. The range is expected to span both files:
    // smallest 2, largest 9, third value 2. The inserted rows come out as 5+2, 9+2, 2+2 and 7+2,
    // that is 4, 7, 9 and 11, beside the existing 1 and 2.
    assertEquals(2, range[0]);
    assertEquals(9, range[1]);
    assertEquals(2, range[2]);
    assertEquals("1;2;4;7;9;11;", rows("select mid from t_esub order by mid"));
  }

  @Test
  public void importsRunsTheExecSection() throws Exception {
    DelExtract ext = new DelExtract();
    ext.setTransaction(t);
    HashMap m = new HashMap();
    m.put("blackId", "ext1");
    // imports is given the full config path, not the bare name. The exec section is expected to
    // put the blackId value ext1 into k_black.
    ext.imports(m, DelPublic.getClassRoot() + CONF);
    assertEquals("ext1;", rows("select id from k_black where id like 'ext%'"));
  }
}

package org.solletra.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.db.DBTransaction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solletra.DelPublic;

public class DelExtractTest {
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
    assertEquals("1,a,null;2,b,null;3,a!,D;4,b!,D;",
        rows("select concat_ws(',', id, name, ifnull(flag, 'null')) from t_emain order by id"));
    assertEquals("3;4;", rows("select mid from t_esub order by mid"));
    assertFalse(new File(DIR, "e.zip").exists());
    assertFalse(new File(DIR, "t_emain.xml").exists());
  }

  @Test
  public void archiveMissingATableIsRefused() throws Exception {
    new File(DIR).mkdirs();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(DIR, "part.zip")));
    out.putNextEntry(new ZipEntry("t_esub.xml"));
    out.write("<root/>".getBytes());
    out.close();
    String r = DelExtract.importData(CONF, "part.zip", vars());
    assertTrue(r, r.indexOf("该恢复的包中缺少表t_emain") != -1);
    assertEquals("2;", rows("select count(*) from t_emain"));
  }

  @Test
  public void importsRunsTheExecSection() throws Exception {
    DelExtract ext = new DelExtract();
    ext.setTransaction(t);
    HashMap m = new HashMap();
    m.put("blackId", "ext1");
    ext.imports(m, DelPublic.getClassRoot() + CONF);
    assertEquals("ext1;", rows("select id from k_black where id like 'ext%'"));
  }
}

/*
 * Runs AccessRemoteSite against the SiteStub HTTP server and checks the SQL it writes: policy.sql
 * must hold two insert statements, the first one exact, and both must load into p_policy.
 */
package org.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.db.DBTransaction;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sitestub.SiteStub;

public class AccessRemoteSiteTest {

  @Test
  public void fetchesPolicyPagesIntoSqlThatLoads() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build the policy.site
    // property.
    HttpServer site = SiteStub.start(0, "stubs/site");
    File sql = new File("policy.sql");
    try {
      System.setProperty("policy.site", "http://127.0.0.1:" + site.getAddress().getPort());
      AccessRemoteSite.main(new String[] {"1", "6"});
      String text = new String(Files.readAllBytes(sql.toPath()), "UTF-8");
      // Statements are separated by a semicolon and CRLF.
      String[] lines = text.split(";\r\n");
      assertEquals(2, lines.length);
      assertTrue(lines[0].startsWith("insert into p_policy(title,wordnum,senddate,content,validity,db,policytype) values('关于个人所得税若干问题的通知','粤地税发〔2008〕1号','2008-01-02','  <p>各市地方税务局：</p><p>现将有关问题通知如下，请遵照执行。</p>','1','1','2008')"));
      DBTransaction t = new DBTransaction(false);
      // Removes rows from earlier runs, so the ordered query sees just these two.
      t.executeUpdate1("delete from p_policy where wordnum like '粤地税发〔2008〕%'");
      for (int i = 0; i < lines.length; i++) t.executeUpdate1(lines[i]);
      ResultSet rs = t.executeQuery1("select title from p_policy where wordnum like '粤地税发〔2008〕%' order by wordnum");
      rs.next();
      rs.next();
      // The second title contains single quotes, so loading it shows they were escaped in the
      // written SQL.
      assertEquals("关于'营业税'征收管理的公告", rs.getString(1));
      t.close();
    } finally {
      site.stop(0);
      // Runs even when an assertion fails, so the server stops and policy.sql is removed from the
      // working directory.
      sql.delete();
    }
  }
}

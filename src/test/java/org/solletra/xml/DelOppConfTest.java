/*
 * Tests DelOppConf's round trip from Properties to XML and its updates to the shared config.xml
 * under the class root. The real config.xml is saved first and written back in finally, and
 * Config.p is then reloaded from it. This way the test leaves both the file and the static
 * Config.p as it found them.
 */
package org.solletra.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.util.Config;
import org.util.Debug;

public class DelOppConfTest {

  @Test
  public void writeReadAndUpdateConfig() throws Exception {
    File f = File.createTempFile("conf", ".xml");
    Properties p = new Properties();
    p.setProperty("MAXROW", "10");
    // Chinese text and angle brackets check that the round trip keeps non-ASCII characters and
    // markup characters intact.
    p.setProperty("NAME", "名<称>");
    DelOppConf.writeToXML(p, f.getPath());
    assertEquals(p, DelOppConf.readFromXML(f.getPath()));
    // A missing file is expected to give empty Properties rather than an exception.
    assertTrue(DelOppConf.readFromXML("/no/such/file.xml").isEmpty());

    File conf = new File(org.solletra.DelPublic.getClassRoot(), "config.xml");
    byte[] saved = Files.readAllBytes(conf.toPath());
    try {
      Properties upd = new Properties();
      upd.setProperty("EXTRA", "1");
      DelOppConf.updFromXML(upd);
      assertEquals("1", Config.p.getProperty("EXTRA"));
      // DRIVER still holding the MariaDB driver shows that the update adds EXTRA to the existing
      // settings instead of replacing them.
      assertEquals("org.mariadb.jdbc.Driver", Config.p.getProperty("DRIVER"));
      assertEquals("1", DelOppConf.readFromXML().getProperty("EXTRA"));
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true, "UTF-8"));
      Debug.DEBUG = true;
      try {
        DelOppConf.printConf();
      } finally {
        Debug.DEBUG = false;
        System.setOut(old);
      }
      assertTrue(out.toString("UTF-8").indexOf("EXTRA : 1") != -1);
      // Overwrites config.xml with truncated XML. The next update is expected to leave the file
      // byte for byte unchanged.
      Files.write(conf.toPath(), "<conf><database>".getBytes("UTF-8"));
      DelOppConf.updFromXML(upd);
      assertEquals("<conf><database>", new String(Files.readAllBytes(conf.toPath()), "UTF-8"));
    } finally {
      Files.write(conf.toPath(), saved);
      Config.p = DelOppConf.readFromXML();
    }
  }
}

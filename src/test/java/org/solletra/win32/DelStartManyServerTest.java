/*
 * Checks that DelStartManyServer.main starts every script path it is given: it writes two shell
 * scripts that each leave a marker file, calls main with both, and waits for both markers before
 * asserting.
 */
package org.solletra.win32;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DelStartManyServerTest {

  private static File script(File d, String name) throws Exception {
    File f = new File(d, name);
    // Each script is a /bin/sh script that writes "started" to its own name plus .out in the same
    // folder, which is how the test sees that it ran.
    Files.write(f.toPath(), ("#!/bin/sh\necho started > " + new File(d, name + ".out") + "\n").getBytes());
    f.setExecutable(true);
    return f;
  }

  @Test
  public void startsBothScripts() throws Exception {
    File d = Files.createTempDirectory("start").toFile();
    File a = script(d, "db.sh");
    File b = script(d, "web.sh");
    DelStartManyServer.main(new String[] {a.getPath(), b.getPath()});
    // Waits up to about five seconds (50 checks, 100 ms apart) for both markers, and stops early
    // once both exist.
    for (int i = 0; i < 50 && !(new File(d, "db.sh.out").exists() && new File(d, "web.sh.out").exists()); i++) Thread.sleep(100);
    assertTrue(new File(d, "db.sh.out").exists());
    assertTrue(new File(d, "web.sh.out").exists());
    DelStartManyServer.main(new String[] {a.getPath()});
  }
}

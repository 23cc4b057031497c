/*
 * Exercises the file and text helpers: merging a servlet fragment into web.xml, zipping a folder
 * with GBK entry names, FileUtil's copy, extension, type and directory rules, and DelPublic's
 * copying, regex replacement, hex, variable, percent-encoding, date, bit and serialisation
 * helpers. Each test works in its own temporary directory from dir(). One test calls bytes2HEX
 * from two threads at once to check that each thread keeps getting its own result. Another hosts a
 * servlet in WebHost to check URL handling and the war path inside a running container.
 */
package org.solletra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tools.zip.ZipFile;
import org.junit.Test;
import org.sydetix.AppException;

public class FilesAndTextTest {

  /**
   * Fresh temporary directory on each call, so tests never share files.
   */
  static File dir() throws Exception {
    return Files.createTempDirectory("files").toFile();
  }

  /**
   * Writing and reading both use UTF-8, so Chinese text round-trips byte for byte.
   */
  static void write(File f, String s) throws Exception {
    Files.write(f.toPath(), s.getBytes("UTF-8"));
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void mergeFilePutsServletPartBeforeWelcomeList() throws Exception {
    File d = dir();
    File jsp = new File(d, "jsp.xml");
    File web = new File(d, "web.xml");
    write(jsp, "<servlet>jsp</servlet>\n");
    write(web, "<web-app>\n<welcome-file-list>x</welcome-file-list>\n</web-app>\n");
    // With two arguments, the first file's servlet part is inserted into the second after
    // <web-app> and before <welcome-file-list>.
    MergeFile.main(new String[] {jsp.getPath(), web.getPath()});
    String text = read(web);
    assertTrue(text, text.indexOf("<servlet>jsp</servlet>") < text.indexOf("<welcome-file-list>"));
    assertTrue(text.indexOf("<web-app>") < text.indexOf("<servlet>jsp"));
    // A single argument must leave web.xml unchanged, and a target with no welcome list, such as
    // other.xml, is left as it was.
    MergeFile.main(new String[] {jsp.getPath()});
    assertEquals(text, read(web));
    File other = new File(d, "other.xml");
    write(other, "<web-app/>\n");
    MergeFile.main(new String[] {jsp.getPath(), other.getPath()});
    assertEquals("<web-app/>\n", read(other));
  }

  @Test
  public void jarFilesZipsAFolderWithGbkNames() throws Exception {
    File d = dir();
    write(new File(d, "数据.txt"), "abc");
    new File(d, "子目录").mkdir();
    // Run twice, yet the zip holds one entry: the zip written into the folder is not packed on the
    // second run, and the empty subfolder adds no entry.
    JarFiles.main(new String[] {d.getPath()});
    JarFiles.main(new String[] {d.getPath()});
    // Entry names are read back as GBK, so the Chinese file name must match.
    ZipFile z = new ZipFile(new File(d, "DataGather.zip"), "GBK");
    assertTrue(z.getEntry("数据.txt") != null);
    assertEquals(1, java.util.Collections.list(z.getEntries()).size());
    z.close();
    // With no argument the call must return without throwing.
    JarFiles.main(new String[0]);
  }

  @Test
  public void fileUtilRules() throws Exception {
    File d = dir();
    File a = new File(d, "a.txt");
    write(a, "内容");
    new File(d, "sub").mkdir();
    FileUtil.copyToDir(a.getPath(), new File(d, "sub").getPath());
    assertEquals("内容", read(new File(d, "sub/a.txt")));
    FileUtil.copyToFile(a.getPath(), new File(d, "b.txt").getPath());
    // The extension is the text after the last dot, "gz" for a.tar.gz; a dot that appears only in
    // a parent directory name gives an empty extension.
    assertEquals("gz", FileUtil.getFileExt("a.tar.gz"));
    assertEquals("", FileUtil.getFileExt("dir.x" + File.separator + "name"));
    // Type matching ignores case, so Photo.JPG is an image; a name with no extension is unknown.
    assertEquals(FileUtil.FILE_IMAGE, FileUtil.getFileType("Photo.JPG"));
    assertEquals(FileUtil.FILE_DOCUMENT, FileUtil.getFileType("r.pdf"));
    assertEquals(FileUtil.FILE_ARCHIVE, FileUtil.getFileType("r.rar"));
    assertEquals(FileUtil.FILE_UNKNOWN, FileUtil.getFileType("r"));
    String made = new File(d, "m/n").getPath();
    FileUtil.makeDirectory(made);
    assertTrue(new File(made).isDirectory());
    write(new File(made, "f"), "x");
    // makeDirectory on a directory that already holds a file must throw IOException.
    try {
      FileUtil.makeDirectory(made);
      fail();
    } catch (java.io.IOException e) {
    }
    // forceMakeDir creates missing parents and returns the absolute path.
    assertEquals(new File(d, "p/q").getAbsolutePath(), FileUtil.forceMakeDir(new File(d, "p/q").getPath()));
    String tmp = FileUtil.getTempDir(d.getPath());
    assertTrue(new File(tmp).isDirectory());
    FileUtil.remove(new File(d, "b.txt").getPath());
    assertFalse(new File(d, "b.txt").exists());
    // delete removes the whole tree, including the subfolders and the temp directory made above.
    FileUtil.delete(d.getPath());
    assertFalse(d.exists());
  }

  @Test
  public void delPublicFilesAndText() throws Exception {
    File d = dir();
    new File(d, "s/t").mkdirs();
    write(new File(d, "s/t/x.txt"), "old text old\n");
    File copy = new File(d, "c");
    DelPublic.copyDir2(new File(d, "s").getPath(), copy.getPath());
    assertEquals("old text old\n", read(new File(copy, "t/x.txt")));
    // replace walks the copied tree and applies a regex whose replacement uses a group reference:
    // each "old" in x.txt becomes "newl".
    new DelPublic().replace(copy.getPath(), "o(l)d", "new$1");
    assertEquals("newl text newl\n", read(new File(copy, "t/x.txt")));
    try {
      // A null source must raise AppException; copying into a missing parent directory must fail
      // too.
      DelPublic.copyDir2(null, copy.getPath());
      fail();
    } catch (AppException e) {
    }
    try {
      DelPublic.copy2(new File(copy, "t/x.txt").getPath(), new File(d, "no/such/x.txt").getPath());
      fail();
    } catch (Exception e) {
    }

    assertEquals("00FF7A", DelPublic.bytes2HEX(new byte[] {0, (byte) 0xFF, 0x7A}));
    assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x7A}, DelPublic.HEX2bytes("00FF7A"));
    // An odd-length hex string such as ABC yields a one-element zero array.
    assertArrayEquals(new byte[1], DelPublic.HEX2bytes("ABC"));
    // getVaribles collects the names inside ${...} in order; an unclosed ${b is skipped, and an
    // empty string gives null.
    assertArrayEquals(new String[] {"a", "b"}, DelPublic.getVaribles("x${a}y${b}"));
    assertArrayEquals(new String[] {"a"}, DelPublic.getVaribles("x${a}y${b"));
    assertNull(DelPublic.getVaribles(""));
    // String2Ascii percent-encodes every character from its UTF-8 bytes in lower-case hex, ASCII
    // included: 中 becomes %e4%b8%ad, a becomes %61 and a newline %0a.
    assertEquals("%e4%b8%ad%e6%96%87", DelPublic.String2Ascii("中文"));
    assertEquals("中文", DelPublic.Ascii2String("%e4%b8%ad%e6%96%87"));
    assertEquals("%61%0a%e4%b8%ad", DelPublic.String2Ascii("a\n中"));
    // A tab, an accented letter, a surrogate pair and a literal % must all survive the round trip.
    String mixed = "a\t中é\ud83d\ude00%";
    assertEquals(mixed, DelPublic.Ascii2String(DelPublic.String2Ascii(mixed)));

    Calendar c = Calendar.getInstance();
    c.setTime(DelPublic.str2DateTime("2008-03-04 05:06:07"));
    // Hour 05 reads as 5, and 12:30 must stay at noon (HOUR_OF_DAY 12), not midnight.
    assertEquals(5, c.get(Calendar.HOUR));
    c.setTime(DelPublic.str2DateTime("2008-03-04 12:30:00"));
    assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
    // A date with no time parses the same as str2Date; text that is not a date gives null.
    assertEquals(DelPublic.str2Date("2008-03-04"), DelPublic.str2DateTime("2008-03-04"));
    assertNull(DelPublic.str2DateTime("x"));
    // parseDate turns Date.toString output back into yyyy-MM-dd HH:mm:ss form.
    assertEquals("2008-03-04 05:06:07", new DelPublic().parseDate("Tue Mar 04 05:06:07 CST 2008"));

    // Bit positions count from 1 at the lowest bit: 5 is binary 101, so bit 3 is set and bit 2 is
    // not.
    assertTrue(DelPublic.getBits(5, 3));
    assertFalse(DelPublic.getBits(5, 2));
    // Positions 3 and 4 of 44 (binary 101100) are both set and read together as binary 11, giving
    // 3. setBits takes bits lowest first, so 1,0,1 gives 5 and 0,1,1 gives 6.
    assertEquals(3, DelPublic.getBits(44, new int[] {3, 4}));
    assertEquals(5, DelPublic.setBits(1, 0, 1, 0, 0, 0, 0));
    assertEquals(6, DelPublic.setBits(new int[] {0, 1, 1}));

    File obj = new File(d, "o.dat");
    // A Date serialised to a file must read back equal.
    DelPublic.writeObject2File(new Date(5), obj.getPath());
    assertEquals(new Date(5), DelPublic.readObject2File(obj.getPath()));
    // isNull treats blank text as null.
    assertTrue(DelPublic.isNull(" "));
    assertFalse(DelPublic.isNull("a"));
    try {
      DelPublic.check((Object) null);
      fail();
    } catch (AppException e) {
    }
  }

  @Test
  public void hexFromTwoThreadsAtOnce() throws Exception {
    // One all-zero array and one all-0xAB array give two different expected strings, so a result
    // crossing between threads would show as a mismatch.
    final byte[][] in = {new byte[64], new byte[64]};
    java.util.Arrays.fill(in[1], (byte) 0xAB);
    final String[] want = {DelPublic.bytes2HEX(in[0]), DelPublic.bytes2HEX(in[1])};
    final boolean[] ok = {true, true};
    Thread[] t = new Thread[2];
    for (int i = 0; i < 2; i++) {
      final int n = i;
      t[i] = new Thread() {
        public void run() {
          // Each thread stops at its first mismatch, so ok[n] stays true only if all 20000 calls
          // matched.
          for (int k = 0; k < 20000 && ok[n]; k++) ok[n] = want[n].equals(DelPublic.bytes2HEX(in[n]));
        }
      };
      t[i].start();
    }
    t[0].join();
    t[1].join();
    assertTrue(ok[0] && ok[1]);
  }

  @Test
  public void urlAndWarPathInAContainer() throws Exception {
    // The servlet runs under the /plat context that WebHost sets up.
    WebHost r = WebHost.fetch(new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
        res.getWriter().print(DelPublic.doWithUrl(req, "/plat/a.jsp") + "|" + DelPublic.doWithUrl(req, "/b.jsp")
            + "|" + DelPublic.getWarPath(getServletConfig()));
      }
    }, "/x");
    String[] parts = new String(r.body, "UTF-8").split("\\|");
    // doWithUrl strips the /plat context prefix and returns a path without it unchanged; the war
    // path must be an existing directory.
    assertEquals("/a.jsp", parts[0]);
    assertEquals("/b.jsp", parts[1]);
    assertTrue(parts[2], new File(parts[2]).isDirectory());
  }
}

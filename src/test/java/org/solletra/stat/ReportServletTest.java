/*
 * Runs DelSavaAsExcel and DelChart inside a servlet hosted by WebHost and checks what reaches the
 * client: an .xls with a title row and then one row per record, and JPEG charts of several types,
 * optionally also saved to a file. Records are Uvo objects keyed by field name, and each column is
 * a Uvo pairing ENNAME with cnname. DelChart refuses bad axis arguments in its constructor, which
 * is why null can be passed for the response there.
 */
package org.solletra.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.solletra.WebHost;
import org.vo.Uvo;

public class ReportServletTest {

  static Collection data() {
    Collection c = new ArrayList();
    // Two records; the negative loan value checks that the sign survives as text.
    String[][] rows = {{"无锡", "100", "200"}, {"苏州", "300", "-50"}};
    for (int i = 0; i < rows.length; i++) {
      Uvo u = new Uvo();
      u.set("jgmc", rows[i][0]);
      u.set("ckye", rows[i][1]);
      u.set("dkye", rows[i][2]);
      c.add(u);
    }
    return c;
  }

  static Uvo column(String en, String cn) {
    Uvo u = new Uvo();
    u.set("ENNAME", en);
    u.set("cnname", cn);
    return u;
  }

  @Test
  public void excelDownloadHasHeaderAndRows() throws Exception {
    WebHost r = WebHost.fetch(new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse res) {
        Collection cols = new ArrayList();
        cols.add(column("jgmc", "机构"));
        cols.add(column("dkye", "贷款"));
        // A column naming a missing field still gets its title and an empty cell in each row.
        cols.add(column("nosuch", "空"));
        new DelSavaAsExcel(res, data(), cols);
      }
    }, "/xls");
    HSSFSheet s = new HSSFWorkbook(new ByteArrayInputStream(r.body)).getSheetAt(0);
    assertEquals("机构", s.getRow(0).getCell((short) 0).getStringCellValue());
    assertEquals("空", s.getRow(0).getCell((short) 2).getStringCellValue());
    assertEquals("苏州", s.getRow(2).getCell((short) 0).getStringCellValue());
    // Cells hold strings, so -50 comes back as text.
    assertEquals("-50", s.getRow(2).getCell((short) 1).getStringCellValue());
    assertEquals("", s.getRow(2).getCell((short) 2).getStringCellValue());
  }

  /**
   * Builds a 320 by 240 chart of the given type with labels and orientation as passed; a non-null
   * file is where the image is also saved.
   */
  private static WebHost chart(final String type, final boolean labels, final boolean vertical, final String file) throws Exception {
    return WebHost.fetch(new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException {
        try {
          new DelChart(res, data(), "jgmc", new String[] {"ckye", "dkye"}, new String[] {"存款", "贷款"},
              "图", labels, vertical, type, 320, 240, file);
        } catch (Exception e) {
          // Wrapped as ServletException so a construction failure reaches the container instead of
          // being dropped.
          throw new javax.servlet.ServletException(e);
        }
      }
    }, "/chart");
  }

  /**
   * True when the data starts with the JPEG marker FF D8 and is longer than 100 bytes.
   */
  private static boolean isJpeg(byte[] b) {
    return b.length > 100 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
  }

  @Test
  public void chartsAreSentAsJpegAndSaved() throws Exception {
    File f = File.createTempFile("chart", ".jpg");
    WebHost r = chart("bar", true, true, f.getPath());
    assertEquals("image/jpeg", r.contentType);
    assertTrue(isJpeg(r.body));
    assertTrue(isJpeg(java.nio.file.Files.readAllBytes(f.toPath())));
    assertTrue(isJpeg(chart("line", false, false, null).body));
    assertTrue(isJpeg(chart("pie", true, false, null).body));
    // An unrecognised chart type still yields a JPEG.
    assertTrue(isJpeg(chart("other", false, false, null).body));
  }

  @Test
  public void badAxesAreRefused() throws Exception {
    try {
      // An empty X-axis field is refused with a message, and Y titles that differ in count from
      // the Y fields are refused too.
      new DelChart(null, data(), "", new String[] {"ckye"}, null, null, false, true, "bar", 0, 0);
      fail();
    } catch (Exception e) {
      assertEquals("X轴设置不正确，其值不能为空.", e.getMessage());
    }
    try {
      new DelChart(null, data(), "jgmc", new String[] {"ckye"}, new String[] {"a", "b"}, null, false, true, "bar", 0, 0);
      fail();
    } catch (Exception e) {
      assertEquals("Y轴中文与英文设置不同步.", e.getMessage());
    }
  }
}

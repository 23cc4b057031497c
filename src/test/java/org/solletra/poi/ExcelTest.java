/*
 * Builds small .xls templates with Apache POI in Excel's template directory, fills them from table
 * t_xls through Excel.saveasfile, and reads the saved out.xls back to check cells. Mode 2 fills a
 * template at ${recinsertbegin} or ${recoverwritebegin} markers. Mode 1 with no template gives a
 * sheet whose first row is absent. setTitleMode adds a row of column titles ahead of the data.
 */
package org.solletra.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.db.DBTransaction;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExcelTest {

  @BeforeClass
  public static void data() throws Exception {
    DBTransaction t = new DBTransaction(false);
    t.executeUpdate1("create table if not exists t_xls (name varchar(20), amount int)");
    t.executeUpdate1("delete from t_xls");
    // The null amount shows how a missing value is written.
    t.executeUpdate1("insert into t_xls values ('甲', 1), ('乙', 2), ('丙', null)");
    t.close();
  }

  /**
   * Each string becomes a cell; a null row array leaves that row created but empty.
   */
  private static void template(String name, String[][] cells) throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("s");
    for (int r = 0; r < cells.length; r++) {
      s.createRow((short) r);
      for (int c = 0; cells[r] != null && c < cells[r].length; c++) {
        s.getRow(r).createCell((short) c).setCellValue(cells[r][c]);
      }
    }
    FileOutputStream out = new FileOutputStream(new File(Excel.getExeclTemplateDir(), name));
    wb.write(out);
    out.close();
  }

  private static HSSFSheet run(String tpl, int mode, boolean titles, HashMap vars) throws Exception {
    // Ordering by "amount is null" first puts the null row last, giving 甲 1, 乙 2, 丙 null.
    return run("select name, amount from t_xls order by amount is null, amount", tpl, mode, titles, vars);
  }

  private static HSSFSheet run(String sql, String tpl, int mode, boolean titles, HashMap vars) throws Exception {
    Excel x = new Excel(sql, tpl, vars);
    x.setTransaction(new DBTransaction(false));
    if (titles) x.setTitleMode(true, new String[] {"名称", "金额"});
    x.saveasfile(mode, "out.xls");
    return new HSSFWorkbook(new FileInputStream(new File(Excel.getExeclSaveDir(), "out.xls"))).getSheetAt(0);
  }

  private static String cell(HSSFSheet s, int r, int c) {
    return s.getRow(r).getCell((short) c).getStringCellValue();
  }

  @Test
  public void insertBlockFillsRowsAndVariables() throws Exception {
    String[][] cells = new String[11][];
    // A known variable, an unknown one and an unclosed ${ in one row check placeholder
    // replacement.
    cells[0] = new String[] {"单位：${name}", "${missing}", "金额${"};
    cells[1] = new String[] {"${recinsertbegin}"};
    // With this 11-row template and 3 data rows, ${~Rows} must resolve to 13.
    cells[10] = new String[] {"第${~Rows}行"};
    template("t_insert.xls", cells);
    HashMap vars = new HashMap();
    // A value containing $ and a backslash must be copied literally, not read as replacement
    // syntax.
    vars.put("name", "$100\\元");
    HSSFSheet s = run("t_insert.xls", 2, false, vars);
    assertEquals("单位：$100\\元", cell(s, 0, 0));
    assertEquals("金额${", cell(s, 0, 2));
    // An unset variable becomes the fixed placeholder text.
    assertEquals("未设置值", cell(s, 0, 1));
    assertEquals("甲", cell(s, 1, 0));
    assertEquals("2", cell(s, 2, 1));
    // The null amount of 丙 is written as an empty string.
    assertEquals("", cell(s, 3, 1));
    assertEquals("第13行", cell(s, 10, 0));

    // With titles, the header takes row 1 and the data moves down one row.
    s = run("t_insert.xls", 2, true, vars);
    assertEquals("名称", cell(s, 1, 0));
    assertEquals("甲", cell(s, 2, 0));
    assertEquals("丙", cell(s, 4, 0));

    // With two insert markers the data starts at the second marker's row, index 4; an empty SQL
    // puts the no-data text there instead.
    template("t_two.xls", new String[][] {{"${recinsertbegin}"}, null, null, null, {"${recinsertbegin}"}});
    s = run("t_two.xls", 2, false, vars);
    assertEquals("甲", cell(s, 4, 0));
    assertEquals("丙", cell(s, 6, 0));
    s = run("", "t_two.xls", 2, false, vars);
    assertEquals("无数据", cell(s, 4, 0));
  }

  @Test
  public void overwriteBlockWritesIntoExistingRows() throws Exception {
    // Overwrite mode writes from the marker cell: the titles replace the marker in column 1 and
    // the data fills column 1 of rows 1 to 3, while column 0 keeps a, b and c.
    template("t_over.xls", new String[][] {{"x", "${recoverwritebegin}"}, {"a"}, {"b"}, {"c"}});
    HSSFSheet s = run("t_over.xls", 2, true, new HashMap());
    assertEquals("x", cell(s, 0, 0));
    assertEquals("名称", cell(s, 0, 1));
    assertEquals("a", cell(s, 1, 0));
    assertEquals("甲", cell(s, 1, 1));
    assertEquals("丙", cell(s, 3, 1));
    // A template with fewer rows than data still gets every record: 乙 and 丙 land in rows 1 and 2.
    template("t_short.xls", new String[][] {{"${recoverwritebegin}"}, {"a"}});
    s = run("t_short.xls", 2, false, new HashMap());
    assertEquals("乙", cell(s, 1, 0));
    assertEquals("丙", cell(s, 2, 0));
  }

  @Test
  public void newModeAndMissingTemplate() throws Exception {
    HSSFSheet s = run("", 1, false, null);
    assertNull(s.getRow(0));
    try {
      // A missing template fails with a message naming the file.
      run("nosuch.xls", 2, false, null);
      fail();
    } catch (Exception e) {
      assertEquals("文件[nosuch.xls]不存在，装载失败！", e.getMessage());
    }
    // The old output is deleted first, so the check below shows that a failing SQL leaves no
    // out.xls.
    new File(Excel.getExeclSaveDir(), "out.xls").delete();
    template("t_bad.xls", new String[][] {{"${recinsertbegin}"}});
    try {
      run("select nosuch from t_xls", "t_bad.xls", 2, false, new HashMap());
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("另存为EXCEL出错："));
    }
    assertFalse(new File(Excel.getExeclSaveDir(), "out.xls").exists());
  }
}

/*
 * Exports a scrollable result set to XML files, named table.xml, table1.xml and so on under the
 * target path; this is the layout DelReadXml reads back. Each file holds at most Config.maxRow
 * rows. _write emits one element per row, named after the table, with one child per column. Blob
 * columns become hex text and lower the group size to Config.minRow. The write methods move the
 * cursor back between groups because _write consumes one row beyond its limit.
 */
package org.solletra.xml;

import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.util.Config;
import org.util.Debug;

public class DelWriteXml{
  private DelPublic pub=new DelPublic();
  /**
   * Current group size; each write call resets it to Config.maxRow, and _write lowers it when it
   * meets a blob column.
   */
  private int maxOrMinRow;
  /**
   * 数据库Sql转换成XML文件
   * @param rs ResultSet -- 数据结果集
   * @param table String -- 表英文名称
   * @param path String  -- 导出目标文件路径
   */
  public void write(ResultSet rs,String table,String path) throws Exception
  {
    maxOrMinRow=Config.maxRow;
    Debug.prtOut(new StringBuffer(String.valueOf(table)).append("--1").toString());
    _write(rs,table,"",path);
    // The loop ends once the cursor is past the last row, where getRow returns 0. Example: with
    // maxRow 1000 and 1500 rows, the first file takes rows 1 to 1000 and stops on 1001;
    // absolute(1000) steps back, and the second file takes 1001 to 1500.
    for(int i=1;i<50000;i++)
    {
      //_write已读过本组之后的一行，停在该行上时退回到本组最后一行
      if(rs.getRow()!=0)
      {rs.absolute(maxOrMinRow*i);}
      else
      {break;}
      Debug.prtOut(new StringBuffer(String.valueOf(table)).append("--").append(i+1).toString());
      _write(rs,table,String.valueOf(i),path);
    }
  }

  /**
   * Static file-number counter shared across instances and calls, so numbered files continue where
   * the previous call stopped.
   */
  public static int iCounter=0;

  /**
   * 导出指定组指定行数据到xml
   * @param rs ResultSet -- 数据结果集
   * @param table String -- 表英文名称
   * @param path String  -- 导出目标文件路径
   */
  public void write(ResultSet rs,String table,String path,int iGroup) throws Exception
  {
    maxOrMinRow=Config.maxRow;
    // Group 0 writes the unnumbered first file and restarts numbering at 1.
    if(iGroup==0)
    {
      Debug.prtOut(new StringBuffer(String.valueOf(table)).append("--1").toString());
      _write(rs,table,"",path);
      iCounter=1;
    }
    for(int i=1;i<50000;i++)
    {
      // next() probes for another row, and each branch then repositions: absolute(maxRow*i) for
      // group 0, previous() to undo the probe on the first pass of a later group, and
      // absolute(maxRow*(i-1)) after that.
      if(rs.next())
      {
        if(iGroup==0)
          rs.absolute(maxOrMinRow*i);
        else if(iGroup>0&&i==1)
        {
          rs.previous();
          }
        else if(i>1)
          rs.absolute(maxOrMinRow*(i-1));
      }
      else
      {break;}

      Debug.prtOut(new StringBuffer(String.valueOf(table)).append("--").append(iCounter+1).toString());
      _write(rs,table,String.valueOf(iCounter),path);
      iCounter+=1;
    }
  }

  private void _write(ResultSet rs,String table,String index,String path) throws Exception
  {
    Document document=new Document(new Element("root"));
    ResultSetMetaData rsmd=rs.getMetaData();
    int i=0,count=0;
    //输出字段总个数
    int numberOfColumns=rsmd.getColumnCount();
    while(rs.next())
    {
      // The row that exceeds the limit has already been read, which is why callers reposition the
      // cursor afterwards.
      if(++count>maxOrMinRow)break;
      Element row=new Element(table);
      document.getRootElement().addContent(row);
      for (i = 1; i <= numberOfColumns; i++)
      {
        String colValue;
        // LONGVARBINARY columns are stored as hex text; a null blob is written as the word null,
        // matching what String.valueOf gives for other null values.
        if(rsmd.getColumnType(i)==java.sql.Types.LONGVARBINARY)
        {
          //blob
          byte[] blob=rs.getBytes(i);
          colValue=blob==null?"null":pub.bytes2HEX(blob); //空blob同其它列写成null
          // From the next row on, this file stops at Config.minRow rows.
          maxOrMinRow=Config.minRow;
        }
        else
        {
          colValue=String.valueOf(rs.getObject(i));
          colValue=DelPublic.conver2Valid(colValue);
        }
        Element column = new Element(rsmd.getColumnName(i)).setText(colValue);
        row.addContent(column);
      }
    }
    //把上面组装好的document对象写入XML文件
    XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());
    // The file is written even when no rows were read, leaving an empty root element.
    FileOutputStream file = new FileOutputStream(new StringBuffer(String.valueOf(path)).append("/").append(table).append(index).append(".xml").toString());
    outp.output(document, file);
    file.close();
    file=null;document=null;outp=null;
  }

  public static void main(String[] args) throws Exception {
    DelWriteXml ex = new DelWriteXml();
    try
    {
      // With null arguments the call fails, and only the fixed message is printed.
      ex.write(null,null,null);
    }
    catch(Exception exp2)
    {
      System.out.print("调用异常！");
    }

  }
}

/*
 * Loads table rows back into the database from XML files kept one per group: table.xml, then
 * table1.xml, table2.xml and so on. Reading stops at the first numbered file that is missing, or
 * after index 999. readXmlData turns each file's row elements into Uvo records keyed by
 * lower-cased column name. In doing so it shifts the primary key by the table's current maximum,
 * which getMaxPkValue fetches once per call, and applies fixed column overrides. The insert
 * methods then build one INSERT per record from the column descriptors in structs: if any column
 * has type -4, every row goes through buildInsBlobSql as a prepared statement; otherwise
 * buildInsCoreSql renders literal values. maxPK, min and max are shared state across these calls
 * and are returned as {maxPK, max, min}.
 */
package org.solletra.xml;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.db.DBTransaction;
import org.solletra.IDelegate;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.util.Debug;
import org.vo.Uvo;

public class DelReadXml extends IDelegate{
  /**
   * Taken from the transaction by createInsertSql and reused by buildInsBlobSql, which fetches it
   * itself only while it is still null.
   */
  Connection conn=null;
  Statement  stmt=null;
  PreparedStatement pstmt=null;
  DelPublic  pub=new DelPublic();
  //table primary key value
  long maxPK;
  /**
   * Smallest and largest original key values read from the files, before the maxPK shift; reset
   * only when file index 0 is read, so they span every file of one table. Zero means not yet set.
   */
  long min,max;
  //dom
  SAXBuilder sb=new SAXBuilder();
  /**
   * Holds the last parsed file; overwritten on each readXmlData call.
   */
  Document doc;

  public DelReadXml()
  {
    maxPK=0;
    min=0;
    max=0;
    //do not resolve external entities or DTDs of the imported files
    sb.setFeature("http://xml.org/sax/features/external-general-entities",false);
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
  }
  /**
   * 析构函数
   */
  public void finalize()
  {
    // Drops references and resets the counters when the object is collected; nothing is closed
    // here.
    conn=null;
    stmt=null;
    pstmt=null;
    pub=null;
    sb=null;
    doc=null;
    maxPK=0;
    min=0;
    max=0;
  }
  /**
   * get table primary key max value
   * @param table String
   * @param pk String
   * @throws Exception
   */
  private void getMaxPkValue(String table,String pk) throws Exception
  {
    // Table and column names are concatenated as given, e.g. table t and pk id give select max(id)
    // from t.
    String sql=new StringBuffer("select max(").append(pk).append(") from ").append(table).toString();
    ResultSet rs=getTransaction().executeQuery(sql);
    // Reset first so that no row leaves 0; an empty table also yields 0, because getLong returns 0
    // for SQL NULL.
    maxPK=0;
    if(rs.next())
    {
      maxPK=rs.getLong(1);
    }
    // The result set and the transaction's statement are closed before any insert reuses the
    // transaction.
    rs.close();getTransaction().closeStmt();
  }

  /**
   * 把读取到的XML数据转换到Collection数据结果集
   * @param table String
   * @param index int 分组索引
   * @param path String
   * @param pk String 主键
   * @param colValMap Map 指定列值
   * @return Collection
   * @throws Exception
   */
  private Collection readXmlData(String table,int index,String path,String pk,Map colValMap) throws Exception
  {
    // Index 0 maps to path/table.xml and index 2 to path/table2.xml, the same names DelWriteXml
    // gives its groups.
    String filepath=new StringBuffer().append(path).append("/").append(table).append(index==0?"":new StringBuffer().append(index).toString())
        .append(".xml").toString();

    File f=new File(filepath);
    // A missing file yields null, which the insert methods treat as the end of the import and
    // return null for.
    if(!f.exists())
    {f=null;return null;}
    doc=sb.build(filepath);
    Element root=doc.getRootElement();
    Element elms=null;
    Element elms1=null;
    // Only direct children of the root whose element name equals the table name are read; any
    // other elements are ignored.
    List list=root.getChildren(table);
    Collection coll=new ArrayList();
    Uvo uvo=null;
    if(index==0){max=0l;min=0l;} //范围按整张表的所有文件计算
    for (int i = 0; i < list.size(); i++)
    {
      elms=(Element)list.get(i);
      List columns=elms.getChildren();
      uvo =new Uvo();
      for(int j=0;j<columns.size();j++)
      {
        elms1=(Element)columns.get(j);
        // Names are lower-cased, so lookups in the record and in colValMap must use lower-case
        // keys.
        String name=elms1.getName().toLowerCase();
        String value=elms1.getText();
        // Key handling is skipped for a null, empty or literal "null" pk. The value must parse as
        // a long, or the whole read fails with NumberFormatException. Example: with maxPK 100, a
        // stored key 7 is recorded in min/max as 7 and written as 107.
        if(pk!=null&&!pk.equals("")&&!pk.equalsIgnoreCase("null")&&name.equalsIgnoreCase(pk))
        {
          setMaxMin(Long.parseLong(value));
          value=String.valueOf(Long.parseLong(value)+maxPK);
        }
        // An override replaces the value after the key shift, so an override on the pk column wins
        // over the shifted key.
        if(colValMap!=null&&colValMap.get(name)!=null)
        {
          value=String.valueOf(colValMap.get(name));
        }
        uvo.setString(name,value);
      }
      coll.add(uvo);
    }
    root=null;
    elms=null;
    elms1=null;
    list=null;
    return coll;
  }
  /**
   * set max&min
   * @param value long
   */
  private void setMaxMin(long value)
  {
    // Zero counts as unset: the first key seeds both bounds, then each later key widens them.
    // Example: keys 5, 3, 9 give min 3 and max 9.
    min=min==0?value:min;max=max==0?value:max;
    max=Math.max(max,value);
    min=Math.min(min,value);
  }

  /**
   * 产生插入SQL
   * @param structs Collection
   * @param tabEN String
   * @param path String
   * @return long[]
   */
  public long[] createInsertSql2(Collection structs,String tabEN,String path,String pk,Map colValMap) throws Exception
  {
    // A null structs is rejected before any database work.
    if(structs==null)
    {throw new Exception("表结构为空");}
    boolean isHasBlob=false;
    //get table primary key max value
    if(pk!=null&&!pk.equals("")&&!pk.equalsIgnoreCase("null"))
    {
      // Fetched once per call, before any row is inserted, so every file of the table is shifted
      // by the same offset.
      getMaxPkValue(tabEN,pk);
    }
    Iterator it1=structs.iterator();
    Uvo uvo1;
    // A single type -4 column switches every row of the table to the prepared-statement path.
    while(it1.hasNext())
    {
      uvo1=(Uvo)it1.next();
      if(uvo1.getString("type1","").equals("-4"))
      {
        isHasBlob=true;
        break;
      }
    }
    String enname="";
    String envalue="";
    String type="";
    int index=0;
    // Index 0 is always read; from 1 on, the loop stops at the first numbered file that does not
    // exist, so at most 1000 files are read.
    for(int i=0;i<1000;i++)
    {
      if(i>0)
      {
        File f=new File(new StringBuffer(path).append("/").append(tabEN).append(i).append(".xml").toString());
        if(!f.exists())
        {f=null;break;}
      }
      Collection records=readXmlData(tabEN,i,path,pk,colValMap);
      // An empty or missing file returns null from the whole method, even if earlier files were
      // already inserted.
      if(records==null||records.size()<1){return null;}
      if(isHasBlob)
      {
        Iterator it=records.iterator();
        while(it.hasNext())
        {
          // Parameter numbers restart at 1 for each row and follow the order of structs, matching
          // the ? placeholders.
          index=1;
          Uvo uvo2 =(Uvo)it.next();
          Map map = new HashMap();
          StringBuffer buf2=new StringBuffer();
          buf2.append("values(");
          StringBuffer buf1=new StringBuffer();
          buf1.append("insert into ");
          buf1.append(tabEN);
          buf1.append("(");
          Uvo uvo3=null;
          Iterator it11=structs.iterator();
          while(it11.hasNext())
          {
            uvo3 = new Uvo();
            uvo1 =(Uvo)it11.next();
            enname=uvo1.getString("enname");
            buf1.append(new StringBuffer("`").append(enname).append("`").toString());
            buf1.append(",");
            buf2.append("?,");
            type=uvo1.getString("type1");
            envalue=uvo2.getString(enname);
            uvo3.setString("type",type);
            uvo3.setString("value",envalue);
            map.put(new Integer(index++),uvo3);
          }
          // Removes the trailing comma left after the last column in both lists.
          buf1.delete(buf1.length()-1,buf1.length());
          buf2.delete(buf2.length()-1,buf2.length());
          buf2.append(")");
          buf1.append(") ");
          // Executes right away, one prepared statement per row.
          buildInsBlobSql(map,new StringBuffer(buf1.toString()).append(buf2.toString()).toString());
        }
      }
      else
      {
        Iterator it=records.iterator();
        while(it.hasNext())
        {
          Uvo uvo2 =(Uvo)it.next();
          StringBuffer buf2=new StringBuffer();
          buf2.append("values(");
          StringBuffer buf1=new StringBuffer();
          buf1.append("insert into ");
          buf1.append(tabEN);
          buf1.append("(");
          Iterator it11=structs.iterator();
          while(it11.hasNext())
          {
            uvo1 =(Uvo)it11.next();
            enname=uvo1.getString("enname");
            buf1.append(new StringBuffer("`").append(enname).append("`").toString());
            buf1.append(",");
            type=uvo1.getString("type1");
            envalue=uvo2.getString(enname);
            buildInsCoreSql(buf2,envalue,type);
          }
          buf1.delete(buf1.length()-1,buf1.length());
          buf2.delete(buf2.length()-1,buf2.length());
          buf2.append(")");
          buf1.append(") ");
          String sql=new StringBuffer(buf1.toString()).append(buf2.toString()).toString();
          sql=DelPublic.conver2ValidSql(sql);
          try
          {
            // Each row is executed and its statement closed at once; a failure stops at that row
            // and reports its SQL in the message.
            getTransaction().executeUpdate(sql);
            getTransaction().closeStmt();
          }
          catch(Exception e)
          {
            throw new Exception(new StringBuffer("导入导出的数据出错，sql=").append(sql).toString(),e);
          }
        }//end while it
      }
    }
    // The caller gets the offset and the range of original keys; min and max stay 0 when no pk is
    // given.
    return new long[]{maxPK,max,min};
  }
  /**
   * 产生插入SQL
   * @param structs Collection
   * @param tabEN String
   * @param path String
   * @return long[]
   */
  public long[] createInsertSql(Collection structs,String tabEN,String path,String pk,Map colValMap) throws Exception
  {
    StringBuffer buf1=null;
    StringBuffer buf2=null;
    // Taken up front so buildInsBlobSql and the batch statement share this connection.
    conn=getTransaction().getConnection();

    if(structs==null)
    {
      throw new Exception("表结构为空");
    }
    boolean isHasBlob=false;
    String enname="";
    String envalue="";
    String type="";
    String sql="";

    //get table primary key max value
    if(pk!=null&&!pk.equals("")&&!pk.equalsIgnoreCase("null"))
    {
      getMaxPkValue(tabEN,pk);
    }

    Iterator it1=structs.iterator();
    Uvo uvo1;
    while(it1.hasNext())
    {
      uvo1=(Uvo)it1.next();
      if(uvo1.getString("type1","").equals("-4"))
      {
        isHasBlob=true;
        break;
      }
    }
    int index=0;
    for(int i=0;i<1000;i++)
    {
      if(i>0)
      {
        File f=new File(new StringBuffer(path).append("/").append(tabEN).append(i).append(".xml").toString());
        if(!f.exists())
        {f=null;break;}
      }
      Collection records=readXmlData(tabEN,i,path,pk,colValMap);
      if(records==null||records.size()<1){return null;}
      if(isHasBlob)
      {
        Iterator it=records.iterator();
        while(it.hasNext())
        {
          // Same per-row prepared insert as in createInsertSql2, with the SQL also logged after it
          // runs.
          index=1;
          Uvo uvo2 =(Uvo)it.next();
          Map map = new HashMap();
          buf2=new StringBuffer();
          buf2.append("values(");
          buf1=new StringBuffer();
          buf1.append("insert into ");
          buf1.append(tabEN);
          buf1.append("(");
          Uvo uvo3=null;
          Iterator it11=structs.iterator();
          while(it11.hasNext())
          {
            uvo3 = new Uvo();
            uvo1 =(Uvo)it11.next();
            enname=uvo1.getString("enname");
            buf1.append(new StringBuffer("`").append(enname).append("`").toString());
            buf1.append(",");
            buf2.append("?,");
            type=uvo1.getString("type1");
            envalue=uvo2.getString(enname);
            uvo3.setString("type",type);
            uvo3.setString("value",envalue);
            map.put(new Integer(index++),uvo3);
          }
          buf1.delete(buf1.length()-1,buf1.length());
          buf2.delete(buf2.length()-1,buf2.length());
          buf2.append(")");
          buf1.append(") ");
          buildInsBlobSql(map,new StringBuffer(buf1.toString()).append(buf2.toString()).toString());
          Debug.prtOut(new StringBuffer(buf1.toString()).append(buf2.toString()).toString());
        }
      }
      else
      {
        // Non-blob rows of one file are collected into one batch on a plain Statement and sent
        // together, one executeBatch per file.
        stmt=conn.createStatement();
        Iterator it=records.iterator();
        while(it.hasNext())
        {
          Uvo uvo2 =(Uvo)it.next();
          buf2=new StringBuffer();
          buf2.append("values(");
          buf1=new StringBuffer();
          buf1.append("insert into ");
          buf1.append(tabEN);
          buf1.append("(");
          Iterator it11=structs.iterator();
          while(it11.hasNext())
          {
            uvo1 =(Uvo)it11.next();
            enname=uvo1.getString("enname");
            buf1.append(new StringBuffer("`").append(enname).append("`").toString());
            buf1.append(",");
            type=uvo1.getString("type1");
            envalue=uvo2.getString(enname);
            buildInsCoreSql(buf2,envalue,type);
          }
          buf1.delete(buf1.length()-1,buf1.length());
          buf2.delete(buf2.length()-1,buf2.length());
          buf2.append(")");
          buf1.append(") ");
          sql=new StringBuffer(buf1.toString()).append(buf2.toString()).toString();
          sql=DelPublic.conver2ValidSql(sql);
          stmt.addBatch(sql);
        }
        try{
          int[] howRow=stmt.executeBatch();
          Debug.prtOut(new StringBuffer("insert ").append(howRow.length).toString());
          stmt.close();
        }catch(Exception e){
          if(buf1!=null&&buf2!=null)
          {
            // Only the last SQL added to the batch is logged.
            Debug.prtOut(sql);
          }
          stmt.close();
          // The statement is closed before rethrowing, so no later file is read.
          e.printStackTrace();throw new Exception("导入导出的数据出错",e);
        }
      }
    }
    return new long[]{maxPK,max,min};
  }
  /**
   * pstmt 插入blob数据类型sql
   * @param map Map
   * @param sql String
   * @throws Exception
   */
  public void buildInsBlobSql(Map map,String sql) throws Exception
  {
    // Fetched here for callers such as createInsertSql2 that do not set conn.
    if(conn==null)
    {
      conn=getTransaction().getConnection();
    }
    pstmt=conn.prepareStatement(sql);
    try
    {
    // The HashMap's iteration order does not matter, because each key is the parameter index
    // itself.
    Set set=map.keySet();
    Iterator it=set.iterator();
    Integer integer;
    Uvo uvo;
    byte[] b;
    while(it.hasNext())
    {
      integer=(Integer)it.next();
      uvo=(Uvo)map.get(integer);
      if(uvo.getString("type").equals("-4"))
      {
        // Blob values arrive as hex text and are decoded with HEX2bytes; a null, blank or "null"
        // value binds SQL NULL.
        if(uvo.getString("value")!=null&&!uvo.getString("value").trim().equalsIgnoreCase("null")&&!uvo.getString("value").trim().equals(""))
        {
          b=pub.HEX2bytes(uvo.getString("value"));
          pstmt.setBytes(integer,b);
        }
        else
        {
          pstmt.setBytes(integer,null);
        }
      }
      else
      {
        // Other columns bind as strings; blank and "null" become SQL NULL, so an empty string
        // cannot be stored through this path.
        if(uvo.getString("value")!=null&&!uvo.getString("value").trim().equalsIgnoreCase("null")&&!uvo.getString("value").trim().equals(""))
        {pstmt.setString(integer,uvo.getString("value"));}
        else
        {pstmt.setString(integer,null);}
      }
    }
    int insRow=pstmt.executeUpdate();
    Debug.prtOut(new StringBuffer("insert blob record ").append(insRow).toString());
    }
    finally
    {
    // Closed in finally so a failed bind or update does not leave the statement open.
    pstmt.close();
    }
  }
  /**
   *
   * @param buf2 StringBuffer
   * @param value String
   * @param type String
   */
  public void buildInsCoreSql(StringBuffer buf2,String value,String type)
  {
    // Appends one value followed by a comma, and the caller strips the final comma. A null type
    // writes a single-space string literal.
    if(type==null||buf2==null){buf2.append("' ',");return;}
    type=type.trim();
    // '3','-5','5','8','7'
    if(type.equals("3")||type.equals("3")||type.equals("5")||type.equals("-5")||type.equals("7")||type.equals("8"))
    {
      if(value==null||value.equals("null")){value="0";}
      // Numeric text is written bare; anything else is quoted with single quotes doubled, e.g.
      // O'Neil becomes 'O''Neil'.
      if(isNumeric(value))
      {
        buf2.append(value);
      }
      else
      {
        buf2.append("'");
        buf2.append(value.replaceAll("'","''"));
        buf2.append("'");
      }
      buf2.append(",");
    }
    else if(type.equals("000"))
    {
      // Type code 000 is wrapped in TO_DATE; a missing value is replaced by
      // DelPublic.getDateValue().
      if(value==null||value.equals("null")){value=org.solletra.DelPublic.getDateValue().toString();}
      buf2.append("TO_DATE('");
      buf2.append(value.replaceAll("'","''"));
      buf2.append("'),");
    }
    else if(type.equals("-4"))
    {
      // Blob columns have no literal form here, so on this path they are always inserted as NULL.
      buf2.append("null");
      buf2.append(",");
    }
    else
    {
      // Remaining types write the bare word null when the value is missing or the string "null",
      // and a quoted string otherwise.
      if(value==null||value.equals("null"))
      {
        buf2.append("null");
        buf2.append(",");
      }
      else
      {
        buf2.append("'");
        buf2.append(value.replaceAll("'","''"));
        buf2.append("'");
        buf2.append(",");
      }
    }
  }
  private static boolean isNumeric(String value)
  {
    try
    {
      // BigDecimal accepts forms such as 1e3 and -0.5 but rejects surrounding spaces, so " 12" is
      // quoted.
      new BigDecimal(value);
      return true;
    }
    catch(NumberFormatException e)
    {
      return false;
    }
  }
  public static void main(String[] args)
  {
    DelReadXml rx=new DelReadXml();
    // Opens a transaction, attaches it and closes it again; no import is run.
    DBTransaction tran=new DBTransaction(true);
    try{
      rx.setTransaction(tran);
    }catch(Exception ex){ex.printStackTrace();}
    finally{tran.close();}
  }
}

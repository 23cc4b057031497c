/*
 * Produces SQL script text for schema export. createTableSql turns a collection of column
 * descriptors into a create table statement, with buildCrtCoreSql rendering each column line, and
 * remarkDB builds a fixed-width comment header. Text is written either as a whole file per module
 * by writeToFile, which remembers each written path in filepaths, or appended through one static
 * PrintStream that appendToFile shares across all instances.
 */
package org.solletra.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

import org.solletra.IDelegate;
import org.vo.Uvo;

public class DelWriteSql extends IDelegate{
  /**
   * Width, in bytes, that printLen pads header content to.
   */
  private final int length=62;
  private String dbtype;
  private String filepath;
  private String filepaths;
  private Uvo uvo1;
  private Iterator it1;
  /**
   * Header lines are wrapped in -- so the header reads as SQL line comments.
   */
  private String start="--";
  private String end="--\n";
  private String sep=";";
  /**
   * Static, so one open append stream and its file name are shared by every instance.
   */
  private static PrintStream goHandle;
  private static String goFile;
  /**
   * set database type
  */
  public DelWriteSql()
  {
    // Printed upper-cased in the header by remarkDB.
    dbtype="MYSQL Version 5.05";
  }
  public String getFilePath()
  {return filepath;}
  public void setFilePath(String filepath)
  {this.filepath=filepath;}

  /**
   * create table sql
   * @param tabEN String 表英文名
   * @param col Collection
   * @return String 表结构sql
   */
  public String createTableSql(String tabEN, Collection col)
  {
    // A null collection yields an empty string rather than a statement.
    if(col==null){return "";}
    StringBuffer buf=new StringBuffer();
    String cn="";
    buf.append("\n");
    buf.append("create table ");
    buf.append(tabEN);
    buf.append("\n");
    buf.append(" (");
    buf.append("\n");

    int count=0;

    it1=col.iterator();
    String enname,type,len,typename,isnull;
    while(it1.hasNext())
    {
      count+=1;
      uvo1=(Uvo)it1.next();
      enname=uvo1.getString("enname");
      type=uvo1.getString("type1");
      len=uvo1.getString("length","10");//默认10
      typename=uvo1.getString("typename","char");
      isnull=uvo1.getString("property");
      // Every column but the last gets a trailing comma, tracked by count against col.size().
      if(count<col.size())
      {
        //create sql core
        buf.append(buildCrtCoreSql(enname,len,type,typename,isnull,cn,true));
      }
      else//最后一个字段后面不包含","
      {
        //create sql core
        buf.append(buildCrtCoreSql(enname,len,type,typename,isnull,cn,false));
      }
    }
    // Removes the last character, normally the tab that buildCrtCoreSql appends after the final
    // column.
    buf.delete(buf.length()-1,buf.length());
  	buf.append("\n)");
    buf.append(sep);
  	buf.append("\n\n");
  	return buf.toString();
  }
  /**
   * build create table sql core
   * @param en String
   * @param len String
   * @param type String
   * @param typename String
   * @param isnull String
   * @param cn String
   * @param withComma boolean
   * @return String
   */
  public String buildCrtCoreSql(String en,String len,String type,String typename,String isnull,String cn,boolean withComma)
  {
    StringBuffer buf=new StringBuffer();
    String _t="\t\t";
    // Any null argument drops the column entirely by returning an empty string.
    if(en==null||len==null||type==null||isnull==null||cn==null){return "";}
    buf.append("\n");
    buf.append("   ");
    buf.append(en);
    // Names shorter than 5 characters get an extra tab so the type column lines up.
    if(en.trim().length()<5)
    {buf.append("\t\t\t");}
    else
    buf.append(_t);
    // Types 1 and 12 (CHAR and VARCHAR) and type 3 take a length, e.g. typename varchar with
    // length 20 gives varchar(20); unknown codes fall back to varchar(10).
    if(type.equals("1")||type.equals("12"))
    {
      buf.append(typename);
      buf.append("(");
      buf.append(len);
      buf.append(")");
    }
    else if(type.equals("-1")||type.equals("-5")||type.equals("5")||type.equals("4")||type.equals("7")||type.equals("8")){
      buf.append(typename);
    }
    else if(type.equals("3"))
    {
      buf.append(typename);
      buf.append("(");
      buf.append(len);
      buf.append(")");
    }
    else if(type.equals("-4")){buf.append(typename);}
    else if(type.equals("000"))
    {
      buf.append("date");
    }
    else
    {
      buf.append("varchar");
      buf.append("(");
      buf.append(10);
      buf.append(")");
    }
    buf.append(_t);
    //is null or is not null
    if(isnull!=null&&isnull.indexOf("3")!=-1)
    {
      // A property containing 3 marks the column NOT NULL and shortens the trailing separator to
      // one tab. Example: en id, type 4, typename int, property 3, with comma gives a newline,
      // three spaces, id, three tabs, int, two tabs, NOT NULL, a comma and one tab.
      buf.append("NOT NULL");
      _t="\t";
    }
    if(withComma)buf.append(",");
    buf.append(_t);
    return buf.toString();
  }
  /**
   * append string to file
   * @param text String
   */
  public static void appendToFile(String text,String filename) throws Exception
  {
    // Switching to a different file name closes the open stream first; the same name keeps
    // appending to it.
    if(goHandle!=null&&!filename.equals(goFile)){goHandle.close();goHandle=null;} //换了文件名
    // Opened in append mode, so existing file content is kept.
    if(goHandle==null){goHandle=new PrintStream(new BufferedOutputStream(new FileOutputStream(filename,true)));goFile=filename;}
    goHandle.print(text);//to append
    // Flushed after every call because the stream stays open between calls.
    goHandle.flush();
  }
  /**
   * 析构函数
   */
  public void finalize()
  {
    // Closes the stream shared by all instances, not one owned by this object alone.
    if(goHandle!=null)goHandle.close();
    goHandle=null;
  }
  /**
   * 写入文件
   * @param module String
   * @param buf StringBuffer
   */
  public void writeToFile(String module,StringBuffer buf) throws Exception
  {
    if(this.filepath==null)
    {throw new Exception("导出文件路径有误！");}
    // Each module goes to filepath/module.sql and replaces any earlier file of that name.
    String _fPath=new StringBuffer(this.filepath).append(File.separator).append(module).append(".sql").toString();
    if(!this.writeToFile(_fPath,buf.toString()))
    {
      throw new Exception("写文件出错！");
    }
    else
    {
      if(this.filepaths==null){this.filepaths="";}
      // Keeps a newline-separated list of every file written by this instance.
      this.filepaths=new StringBuffer(this.filepaths).append("\n").append(_fPath).append("\n").toString();
    }

    //reset sql
    buf.delete(0,buf.length());
  }
  public String remarkDB()
  {
    StringBuffer buf=new StringBuffer();
    // Builds six lines, each padded to the same width; the first and last are filled with = across
    // the full width.
    buf.append(printLen(start,null,"=",this.length,end));
    buf.append(printLen(start," Database name:  asdb V1.0"," ",this.length,end));
    buf.append(printLen(start,new StringBuffer(" DBMS name:      ").append(dbtype.toUpperCase()).toString()," ",this.length,end));
    buf.append(printLen(start,new StringBuffer(" Created on:     ").append(org.solletra.DelPublic.getTimestampValue()).toString()," ",this.length,end));
    buf.append(printLen(start," Created by:     jdoe"," ",this.length,end));
    buf.append(printLen(start,""        ,"=",this.length,end));
    return buf.toString();
  }
  /**
   * write string to file content
   * @param path String
   * @param content String
   */
  public boolean writeToFile(String path,String content)
  {
    PrintStream fileout=null;
    try{
      // Only a file that cannot be opened returns false; PrintStream records later write errors
      // instead of throwing, so true means the file was opened.
      fileout = new PrintStream(new BufferedOutputStream(new FileOutputStream(path)));
    }catch(FileNotFoundException ex){
      ex.printStackTrace();
      return false;
    }

    fileout.println(content);
    fileout.close();
    return true;
  }

  /**
   * output string format by length
   * @param start String
   * @param content String
   * @param left String
   * @param len int
   * @param end String
   * @return String
   */
  public String printLen(String start,String content,String left,int len,String end)
  {
    if(content==null){content="";}
    if(left==null){left=" ";}
    if(len<0){len=1;}
    // Padding uses the byte length in the platform charset, so a multi-byte character counts more
    // than once. Example: 20 bytes of content with len 62 gets 42 fill strings, and content longer
    // than len gets none.
    int i=content.getBytes().length;
    StringBuffer buff=new StringBuffer();
    buff.append(start);
    buff.append(content);
    for(int j=0;j<len-i;j++)
    {
      buff.append(left);
    }
    buff.append(end);
    return buff.toString();
  }

  public static void main(String[] args)
  {
  }
}

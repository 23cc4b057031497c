/*
 * Downloads policy pages by numeric content id, scrapes title, wordnum, senddate and body from
 * each page's HTML, and writes one SQL insert per page into numbered .sql files. getAllFile drives
 * the loop. accessProtectURL fills the shared static fields sb, sTitle, sWordnum and sSenddate,
 * which getAllFile reads right after each call, so calls must not overlap. write2File starts a new
 * file every MAXLINE ids.
 */
package org.solletra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * 抓取政策公告网页，并生成插入语句的SQL文件
 *
 */
public class AccessRemoteSite {


  private final static String TITLE="<span class=\"title\">";
  private final static String WORDNUM="<span class=\"policymark\">";
  private final static String SENDDATE="class=\"tdbg02 style6\"";
  private final static String BCONTENT="class=\"tdbg03\">";
  private final static String ECONTENT="<!-- 表格下载 -->";
  /**
   * Number of ids covered by each output file; see write2File.
   */
  private final static int MAXLINE=100;

  private static String pathName;

/**
   * 网页认证用的用户名与密码
   *
   */
  public static class MyAuthenticator extends Authenticator {
    String username = "YOUR_USERNAME";
    String password = "YOUR_PASSWORD";

    public MyAuthenticator(String user, String pass) {
      username = user;
      password = pass;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(username, password.toCharArray());
    }
  }
  static {
  // Set in a static block so it applies before the first request. Redirects are not followed, so
  // only the response for the requested id is read.
  Authenticator.setDefault(new MyAuthenticator("",""));
  HttpURLConnection.setFollowRedirects(false); // 不自动跳转
  }

  private static FileWriter fw;
  private static String sTitle;
  private static String sWordnum;
  private static String sSenddate;
  private static String sContent;
  private static URL url;
  private static BufferedReader in;
  private static String sUrl;
  private static String sLine;
  private static String sql;
  private static StringBuffer sb = new StringBuffer();


  /**
   * 获取网页主程序
   * @param sUrl String
   */
  public static void accessProtectURL(String sUrl) {
    try {
      // Resetting here stops values from the previous page from entering this page's insert when a
      // marker is missing.
      sb.delete(0, sb.length());
      sSenddate=null;
      sWordnum=null;
      sTitle=null;
      //URL用于构造并分析远程url
      url = new URL(sUrl);
      in = new BufferedReader(new InputStreamReader(url.openStream()));
      while ( (sLine = in.readLine()) != null) {

        // Capture starts at the first line containing BCONTENT. Two spaces are appended as a flag
        // (sb.length()>1), and that line itself is skipped. Later lines are appended with no
        // separator because readLine drops line endings.
        if(sb.length()==0&&sLine.indexOf(BCONTENT)!=-1){
           sb.append("  ");
           continue;
        }
        else if(sLine.indexOf(ECONTENT)!=-1){
           // At the end marker, the last 138 minus ECONTENT.length() captured characters are
           // removed, clamped at zero for a short body, and reading stops.
           sb.delete(Math.max(0,sb.length()-(138-ECONTENT.length())),sb.length());
           break;
        }
        if(sb.length()>1)
        sb.append(sLine);

        // Each field keeps its first match; later lines with the same marker are ignored.
        if(sTitle==null&&sLine.indexOf(TITLE)!=-1){
          sTitle=getPure(sLine,TITLE);
        }
        if(sWordnum==null&&sLine.indexOf(WORDNUM)!=-1){
          sWordnum=getPure(sLine,WORDNUM);
        }
        if(sSenddate==null&&sLine.indexOf(SENDDATE)!=-1){
          sSenddate=getPure(sLine,SENDDATE);
        }

      }
      in.close();

    } catch (MalformedURLException e) {
    } catch (IOException e) {
    } finally {
      try {
        if(in!=null) in.close();
      } catch (IOException e) {
      }
    }
}

  public static void getAllFile(int fromFileId,int toFileId){
    int total =0;
    // total counts every id tried, not rows written, and write2File uses it to choose the file.
    for(int i=fromFileId;i<toFileId;++i,++total){
      try{
        sUrl=System.getProperty("policy.site","http://portal.gd-n-tax.gov.cn")+"/policy/jsp/content_show.jsp?contentID="+i;
        accessProtectURL(sUrl);
        sContent = sb.toString();
        sContent = sContent.replaceAll("\r", "<br>");
        // Body quotes are doubled here and the other three fields go through escapeSql. validity,
        // db and policytype are fixed literals.
        sContent = sContent.replaceAll("\'", "\'\'");
        sql="insert into p_policy(title,wordnum,senddate,content,validity,db,policytype) values(\'"+escapeSql(sTitle)
           +"\',\'"+escapeSql(sWordnum)+"\',\'"+escapeSql(sSenddate)+"\',\'"+sContent+"\',\'1\',\'1\',\'2008\')";
        // A page needs both a non-empty title and a non-empty wordnum to produce a row.
        if(sTitle!=null&&!"".equals(sTitle)&&sWordnum!=null&&!"".equals(sWordnum)){
            write2File(sql+";\r\n",total);
            System.out.println(total+" : "+i);
        }
      }catch(Exception e){

      }
    }
    if(fw!=null){
      try {
        fw.close();
      }
      catch (IOException ex) {
      }
    }
  }

  // 转义SQL字串中的单引号
  private static String escapeSql(String value){
    return value==null?null:value.replaceAll("\'", "\'\'");
  }

  public static void write2File(String content,int total){
    try {
      // Opens a file on the first call, and again when total is a multiple of MAXLINE above 1.
      // Example: total 0 writes policy.sql and total 100 opens policy1.sql. If the id at total 200
      // is skipped, rows stay in policy1.sql until a write lands on a later multiple.
      if((total>1&&total%MAXLINE==0)||pathName==null){
        if(fw!=null) fw.close();
        String ext=total/MAXLINE==0?"":(total/MAXLINE)+"";
        pathName="policy"+ext+".sql";
        fw = new FileWriter(new File(pathName));
      }
      fw.write(content);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Keeps the text after extra up to the next "</", or to the line end when the tag closes later.
   * It then strips every < and > and trims. Example: <td class="tdbg02 style6">text</td> with
   * SENDDATE gives ">text" and then "text". Callers pass only lines that contain extra.
   */
  private static String getPure(String line,String extra) {
    if(line==null||line.trim().length()<1) return "";
    int index=line.indexOf(extra);
    line=line.substring(index+extra.length());
    index=line.indexOf("</");
    if(index==-1) index=line.length(); //结束标记在下一行
    line=line.substring(0,index);
    line=line.replaceAll("<","");
    line=line.replaceAll(">","");
    return line.trim();
  }


  public static void main(String[] args) {
    AccessRemoteSite test = new AccessRemoteSite();
    if(args==null||args.length<2){
      System.out.println("正确用法：java org.solletra.AccessRemoteSite 12593 80000");
      return;
    }
    // args[0] is the first id (inclusive) and args[1] is the end id (exclusive).
    int fromFileId=Integer.valueOf(args[0]).intValue();
    int   toFileId=Integer.valueOf(args[1]).intValue();
    getAllFile(fromFileId,toFileId);

  }

}

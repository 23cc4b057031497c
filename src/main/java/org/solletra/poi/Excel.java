/*
 * Fills an Excel workbook with the rows of one SQL query and with values for ${name} placeholders,
 * then writes it to the class root directory. The workbook is either a new one-sheet workbook or a
 * template loaded from that same directory. saveasfile drives the flow: initExcel sets the shared
 * workbook field, the query runs on the connection of the inherited transaction, and every string
 * cell of every sheet is scanned. A cell holding ${recOverwriteBegin} or ${recInsertBegin}, in any
 * case, gets the result set written from that cell down and right by putRs2ExcelRow. Any other
 * cell has its placeholders replaced from varMap, and ~Rows stands for the row position. initExcel
 * must run before putRs2ExcelRow and saveExcel, because both read the workbook field.
 */
package org.solletra.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.db.DBTransaction;
import org.solletra.DelPublic;
import org.solletra.IDelegate;
import org.util.Debug;

/**
 * Holds the query, the template name and the variable map given to the constructor or the setters,
 * which can change them between calls of saveasfile.
 */
public class Excel extends IDelegate{
    private String strQuerySql = "";
    private String strExcelTemplateFileName = "";
    /**
     * Maps placeholder names, without ${ and }, to their text. Values are cast to String when
     * read, so a non-String value or a null map ends in the catch in saveasfile and becomes an
     * empty string.
     */
    private Map   varMap = null;
    private HSSFWorkbook workbook = null;
    
    //设置标题模式，默认不插入标题，
    private boolean bCreateTitle = false;
    //中文标题（默认英文标题）
    private String[] strChineseTitles = null;
    /**
     * Mode passed to saveasfile; any value other than iCreateModeByNew loads the template.
     */
    public final int iCreateModeFromTemplate = 2;
    public final int iCreateModeByNew = 1;
    
    //记录填充模式
    //插入
    public final int iCellReplaceModeByInsert = 1;
    //覆盖
    public final int iCellReplaceModeByOverwrite = 2;
    
    public Excel(String strQuerySql,String strExcelTemplateFileName,Map varMap){
        this.strQuerySql=strQuerySql;        
        this.strExcelTemplateFileName = strExcelTemplateFileName;
        this.varMap = varMap;
    }
    /**
     * When the flag is set, putRs2ExcelRow writes one title row above the data: the column names
     * from the query metadata, or these titles, one per cell, when they are given.
     */
    public void setTitleMode(boolean bCreateTitle,String[] strChineseTitles){
        this.bCreateTitle = bCreateTitle;
        this.strChineseTitles = strChineseTitles;
    }
    public void setSQL(String strQuerySql){
        this.strQuerySql=strQuerySql;
    }
    public void setTempExcelPath(String strExcelTemplateFileName){        
        this.strExcelTemplateFileName = strExcelTemplateFileName;
    }
    public void setParameter(Map varMap){
        this.varMap = varMap;
    }
    /**
     * Both the save directory and the template directory are the class root from DelPublic, so
     * templates and output files share one folder.
     */
    public static String getExeclSaveDir(){
        return DelPublic.getClassRoot();
    }
    public static String getExeclTemplateDir(){
        return DelPublic.getClassRoot();
    }
    /**
     * Builds a name from the current time in milliseconds followed by .xls.
     */
    public static String getTemporaryExcelFileName(){
        return new StringBuffer(String.valueOf(System.currentTimeMillis())).append(".xls").toString();
    }
    
    /**
     * With iCreateModeByNew this makes an empty workbook with one sheet named test. Otherwise it
     * needs a template name and an existing file in the template directory, and throws before
     * opening the file if either is missing.
     */
    private void initExcel(int mode) throws Exception{
        if(mode == iCreateModeByNew){
            workbook = new HSSFWorkbook();
            workbook.createSheet("test");
        }else{
          if (strExcelTemplateFileName == null || strExcelTemplateFileName.equals("")){
              throw new Exception("未设置EXCEL模版");
          }

          String filename = new StringBuffer(String.valueOf(getExeclTemplateDir())).append("/").append(strExcelTemplateFileName).toString();
          if (!(new File(filename)).exists()) {
              throw new Exception(new StringBuffer("文件[").append(strExcelTemplateFileName).append("]不存在，装载失败！").toString());
          }
          FileInputStream in = new FileInputStream(filename);
          workbook = new HSSFWorkbook(in, false);
          in.close();
        }
    }
    
    /**
     * Writes the workbook under the save directory and throws if initExcel has not run.
     */
    private void saveExcel(String filename) throws Exception{
        if(workbook == null )
        {throw new Exception("未打开EXCEL模版");}
        String fullfilename = new StringBuffer(String.valueOf(getExeclSaveDir())).append("/").append(filename).toString();
        FileOutputStream fileOut = new FileOutputStream(fullfilename);
        workbook.write(fileOut);
        fileOut.close();
    }
    
    /*
     把记录集写入SHEET，空记录集时写入“无数据”。
     return;
     int[0] int[1]
     行级 列级
     
     */
    private int[] putRs2ExcelRow(ResultSet rs,HSSFSheet sheet,int mode,int iStartRow,int iStartCol) throws Exception{
        HSSFRow row=null;
        HSSFCell cell=null;
        String value = "";
        //检查记录集是否为空;
        if(rs == null){
            row=sheet.getRow((short)iStartRow);
            cell=row.createCell((short)iStartCol);
            cell.setCellValue("无数据");
            int[] t={1,1};
            return t;
        }
        ResultSetMetaData md=null;
        try {
            md=rs.getMetaData();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new Exception(new StringBuffer("转换记录集获取标题时出错").append(e.getMessage()).toString(),e);
        }
        // One right-aligned style is created per call and shared by every title cell and data cell
        // that call writes.
        HSSFCellStyle style=workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_RIGHT);//水平方向  
        // RowNum counts the rows written, title included, so it is both the next row offset and
        // the first returned value. E.g. with a title and 3 records from row 5, rows 5 to 8 are
        // written and {4, ColNum} is returned.
        int RowNum=0;
        int ColNum=md.getColumnCount();
        if (bCreateTitle) {
            RowNum++;
            //创建标题
            row=sheet.createRow((short)iStartRow);        
            if (strChineseTitles == null){
                for(int j=0;j<ColNum;j++){
                     cell=row.createCell((short)(j+iStartCol));
                     cell.setCellValue(md.getColumnName(j+1));
                     cell.setCellStyle(style);
                 }
            }else{
                 // The number of titles given sets the title width instead of ColNum, so more or
                 // fewer titles than columns are written as given.
                 for(int j=0;j<strChineseTitles.length;j++){
                     cell=row.createCell((short)(j+iStartCol));
                     cell.setCellValue(strChineseTitles[j]);
                     cell.setCellStyle(style);
                 }
            }          
        }
        
        while(rs.next()){
            // Insert mode calls createRow without looking for an existing row, and rows below are
            // not shifted.
            if(mode == iCellReplaceModeByInsert) {
                row=sheet.createRow((short)(RowNum+iStartRow));
            }else {
                // Overwrite mode writes into rows that already exist, and adds the rows the
                // template lacks. The index starts after the title row when one was written.
                row=sheet.getRow((short)(RowNum+iStartRow));
                if(row == null) row=sheet.createRow((short)(RowNum+iStartRow));
            }
            for(int j=0;j<ColNum;j++){
                try {
                    // Every value is written as text with the UTF-16 encoding flag, so numbers and
                    // dates from the query land as strings, and a SQL NULL becomes an empty
                    // string.
                    cell=row.createCell((short)(j+iStartCol));
                    cell.setEncoding(HSSFCell.ENCODING_UTF_16);
                    value=rs.getString(j+1);   
                    if (value == null){
                        value = "";
                    }
                    cell.setCellValue(value);
                    cell.setCellStyle(style);
                }
                catch (Exception e) {
                    // A failure on one cell is printed and skipped, so the row still gets its
                    // other columns.
                    e.printStackTrace();
                }
            }
            RowNum++;
        }
        // The pair is {rows written including the title, result-set column count}; saveasfile uses
        // it to widen its scan limits or to skip past the block.
        int[] t={RowNum,ColNum};
        return t;
    }    
    
    /*
     * 取出字符串中所有 ${name} 形式的变量名
     */
    public final String[] getVaribles(String str){
        // Returns null for null or empty text, and an empty array when no complete placeholder is
        // found.
        if(str == null || str.equals(""))
        {return null;}
        int i1=0;
        int i2=0;
        int i=0;
        String[] _retStr={};
        //每个变量至少占 "${}" 三个字符
        _retStr=new String[str.length()/3];
        // Each "${}" takes at least three characters, so there are never more than length/3 names.
        // For example, "${a}${b}" has length 8, room for 2 names. A "${" with no closing "}" ends
        // the scan.
        while ((i1 = str.indexOf("${", i2)) != -1) {
            i2 = str.indexOf("}", i1);
            if(i2 == -1) break;
            // The name is the text between ${ and the next }, taken as is, so ${a${b} gives a${b.
            // Repeated names are returned once per occurrence.
            _retStr[i++]=str.substring(i1 + 2, i2);
        }
        // Copies the names found into an array of exactly that count.
        String[] retStr=new String[i];
        for(int j=0;j<i;j++){
            retStr[j]=_retStr[j];
        }
        return retStr;
    }    
    /*
     * 另存为EXCEL
     */
    public void saveasfile(int mode,String filename) throws Exception{
        // These are declared outside the try so the finally block can close whichever of them were
        // opened.
        Connection conn=null;
        PreparedStatement ps=null;
        ResultSet rs=null;

        //初始化
        initExcel(mode);
        // Declared outside the try so the catch can print the sheet position where filling failed.
        int rowNumOfSheet = 0;
        int cellNumOfRow = 0;
        try{
            // Without SQL the result set stays null, so a marker cell gets the no-data text, while
            // placeholders are still filled.
            if (strQuerySql == null  || strQuerySql.equals("") ){
                Debug.prtOut("未设置SQL");
            }else{
                conn = getTransaction().getConnection();
                // A scroll-insensitive, read-only result set is requested so that beforeFirst can
                // rewind it for a second marker.
                ps=conn.prepareStatement(strQuerySql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                rs=ps.executeQuery();
            }//if end
             
             HSSFSheet aSheet=null;
             HSSFRow aRow=null;
             HSSFCell aCell=null;
             int i=0;
             String name="";
             String value="";
             String strCell="";
             String strCellLow="";
             int iColCount=0;
             // RsRefreshCount counts marker blocks across all sheets. iHasInsertCount adds up the
             // rows that insert blocks added on any sheet and feeds ~Rows; neither count is reset
             // per sheet.
             int RsRefreshCount=0;
             int iHasInsertCount=0;
             for (int numSheets=0;numSheets<workbook.getNumberOfSheets();numSheets++) {
                aSheet=workbook.getSheetAt(numSheets);
                if(aSheet == null) continue;
                //取得行的总数。
                int iRowCount=aSheet.getLastRowNum();
                for (rowNumOfSheet = 0; rowNumOfSheet <=  iRowCount  ;rowNumOfSheet++) {
                    aRow=aSheet.getRow((short)rowNumOfSheet);
                    if (aRow == null) continue;
                    //取得当前行的总列数。
                    iColCount=aRow.getLastCellNum();
                    for (cellNumOfRow=0;cellNumOfRow<=iColCount;cellNumOfRow++) {
                        aCell=aRow.getCell((short)cellNumOfRow);
                        if(aCell == null) continue;
                        
                        int cellType=aCell.getCellType();
                        // Only string cells are examined. Numeric, formula and blank cells are
                        // left as they are.
                        if(cellType != HSSFCell.CELL_TYPE_STRING) continue;
                        strCell=aCell.getStringCellValue();
                        strCellLow = strCell.toLowerCase();
                        /**********************************
                         *当记录集作为整张SHEET来写入，只有填充与自增长两种形式。
                         */
                        if(strCellLow.equals("${recoverwritebegin}") ){
                            // The result set is shared by every marker. The first block reads it
                            // to the end, and each later block goes back before its first row
                            // instead of reading on from the end.
                            if (RsRefreshCount++ > 0 && rs != null){
                                rs.beforeFirst();
                            }
                            int[] t=putRs2ExcelRow(rs,aSheet,iCellReplaceModeByOverwrite,rowNumOfSheet,cellNumOfRow);                     
                            //处理行、列偏移量。
                            if(cellNumOfRow + t[1] > iColCount){
                                iColCount=cellNumOfRow + t[1];
                            }
                            if(rowNumOfSheet + t[0] > iRowCount){
                                iRowCount=rowNumOfSheet + t[0];
                            }
                        }else if (strCellLow.equals("${recinsertbegin}")){
                            if (RsRefreshCount++ > 0 && rs != null){
                                rs.beforeFirst();
                            }
                            int[] t = putRs2ExcelRow(rs,aSheet,iCellReplaceModeByInsert,rowNumOfSheet,cellNumOfRow);                     
                            //偏移量。
                            if(cellNumOfRow + t[1] > iColCount){
                                iColCount=cellNumOfRow + t[1];
                            }
                            // Insert mode jumps the row index past the block instead, so the
                            // written rows are not scanned and iRowCount is not raised. E.g. a
                            // marker on row 2 with a title and 3 records gives t[0]=4: the rest of
                            // the row 2 cells are still scanned, then scanning resumes at row 7.
                            rowNumOfSheet = rowNumOfSheet + t[0];
                            
                            //设置相对行移动量
                            iHasInsertCount = iHasInsertCount + t[0];
                        }
                        else{
                            /*********************************************
                             *特殊变量处理
                             */
                            Debug.prtOut("strCell=["+strCell+"]");
                            if (strCell != null){
                                String[] t=getVaribles(strCell);
                                if(t != null){
                                    for(i=0;i<t.length;i++){
                                        name=t[i];
                                        //特殊变量替换
                                        try {
                                            //取真实行位置                                
                                            if (name.equals("~Rows")){
                                                // The current zero-based row index plus every row
                                                // added by earlier insert blocks.
                                                value = String.valueOf(rowNumOfSheet + iHasInsertCount);
                                            }else {
                                                value = (String) varMap.get(name);                                            
                                            }
                                            // A missing name logs a notice and writes a fixed
                                            // not-set text, while a failed lookup writes an empty
                                            // string.
                                            if(value == null){
                                                Debug.prtOut("请注意，模版未设置["+name+"]的值");
                                                value="未设置值";
                                            }
                                        } 
                                        catch (Exception e) {
                                            e.printStackTrace();
                                            Debug.prtOut("请注意，模版未设置["+name+"]的值");
                                            value = "";
                                        }                                        
                                        // The placeholder and the value are taken literally, so
                                        // characters such as $ and \ stay as they are.
                                        strCell = strCell.replace("${"+name+"}",value);
                                    }         
                                    // The cell is rewritten whenever getVaribles returns an array,
                                    // even an empty one, so a cell without placeholders is set
                                    // again to its own text.
                                    aCell.setEncoding(HSSFCell.ENCODING_UTF_16);
                                    aCell.setCellValue(strCell);
                                }
                            }
                        }//if end
                    }//for end
                }//for end 
             } 
         }//try end
        catch (Exception e) {
            // Any failure is rethrown with the position it reached, after the finally block closes
            // the result set, statement and connection.
            e.printStackTrace();
            Debug.prtOut("rowNumOfSheet"+String.valueOf(rowNumOfSheet));
            Debug.prtOut("cellNumOfRow"+String.valueOf(cellNumOfRow));
            throw new Exception(new StringBuffer("另存为EXCEL出错：").append(e.getMessage()).toString(),e);
        }
        finally{
           if(rs != null) rs.close();
           if(ps != null) ps.close();
           if(conn != null) conn.close();
       }
        // The workbook is written after the finally block, only when filling completed.
        saveExcel(filename);
    }    
    /**
     * Drops the workbook reference; a later saveasfile builds a new one through initExcel.
     */
    public void destory(){
        if(workbook != null){
            workbook = null;
        }
    }
    /**
     * Runs a demo export: a transaction, three variables, a filtered query and one custom title,
     * filled into the template and saved as new.xls.
     */
    public static void main(String[] args) throws Exception{
        DBTransaction tran=new DBTransaction(false);
        
        Map varMap = new HashMap();
        varMap.put("depaname","示例公司");
        varMap.put("bzuser","测试用户");
        varMap.put("bztime","2006年1月");
        
        
        String strSql = "select * from c_subjectentry where accpackageid='1000012004' and summary like '%>%'";
        
        Excel sae = new Excel(strSql,"模版.xls",varMap);
        // The transaction must be set before saveasfile, which takes its connection from
        // getTransaction.
        sae.setTransaction(tran);
        Debug.prtOut("路径＝" + Excel.getExeclSaveDir());
        sae.setTitleMode(true,new String[] { "刘德华听说有了" });
        sae.saveasfile(sae.iCreateModeFromTemplate,"new.xls");
        sae.destory();
    }
}

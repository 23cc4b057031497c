/*
 * Streams an Excel workbook to an HTTP response. The constructor stores the response and the two
 * collections and immediately calls resultLoadExcel. coll_return describes the columns: each Uvo
 * gives a header text under CNNAME and a field key under ENNAME. coll_data holds the rows, one Uvo
 * per spreadsheet row. setProps runs before the output stream is taken, so the reset and headers
 * are in place before any bytes are written.
 */
package org.solletra.stat;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.vo.Uvo;

/**
 * del输出excel类
 */
public class DelSavaAsExcel
{
	protected HttpServletResponse res;
	protected Collection coll_data;
	/**
	 * Column definitions are read in iteration order, so the order of this collection fixes the
	 * order of the columns.
	 */
	protected Collection coll_return;
	/**
	 * del输出excel类
	 */
	public DelSavaAsExcel()
	{}
	//===========================================================================
	/**
	 * del输出excel
	 * @param res HttpServletResponse
	 */
	public DelSavaAsExcel(HttpServletResponse res,Collection coll_data,Collection coll_return)
	{
		this.coll_data=coll_data;
		this.coll_return=coll_return;
		this.res=res;
		try
		{
			// Any failure is printed and swallowed, so the caller cannot tell from the constructor
			// whether the file was sent.
			resultLoadExcel();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	//===========================================================================
	/**
	 * 输出sql查询结果到excel（POI）
	 */
	public void resultLoadExcel() throws Exception
	{
		setProps();
		ServletOutputStream outputStream=res.getOutputStream();

		HSSFWorkbook workbook=new HSSFWorkbook();
		HSSFSheet sheet=workbook.createSheet();
		workbook.setSheetName(0,"statistic");

		// Row 0 holds the headers; the first record goes to row 1, the second to row 2, and so on.
		HSSFRow title=sheet.createRow(0);
		Iterator iter_return=null;
		iter_return=coll_return.iterator();
		//制作标题
		int icount=0;
		while(iter_return.hasNext())
		{
			Uvo uvo_return=(Uvo)iter_return.next();
			HSSFCell cellName=title.createCell((short)icount);
			cellName.setEncoding(HSSFCell.ENCODING_UTF_16);
			cellName.setCellValue(uvo_return.getString("CNNAME"));
			icount++;
		}

		int rowCount=1;
		Iterator iter=coll_data.iterator();
		while(iter.hasNext())
		{
			Uvo uvo=(Uvo)iter.next();
			HSSFRow row=sheet.createRow(rowCount);
			// A fresh iterator for each record, so every row walks all column definitions starting
			// again at column 0.
			iter_return=coll_return.iterator();
			icount=0;
			while(iter_return.hasNext())
			{
				Uvo uvo_return=(Uvo)iter_return.next();
				HSSFCell cell=row.createCell((short)icount);
				cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				// A field missing from the record falls back to the default "" instead of an
				// error, leaving the cell empty.
				cell.setCellValue(uvo.getString(uvo_return.getString("ENNAME"),""));
				icount++;
			}
			rowCount++;
		}
		try
		{
			// Errors from writing or closing are ignored here; closing the stream ends the
			// response body.
			workbook.write(outputStream);
			outputStream.close();
		}
		catch(IOException e){}
	}
	//===========================================================================
	/**
     * 设置响应结果
     */
    private void setProps()
    {
        // reset clears any buffered output and earlier headers. The fixed filename means every
        // download is offered as default.xls.
        res.reset();
        res.setContentType("application/msexcel");
        res.setHeader("Content-Disposition","attachment;filename=default.xls");
    }
	//===========================================================================
	public static void main(String[] args)
	{}
}

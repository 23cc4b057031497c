/*
 * Checks chart settings, turns the English field names and Chinese labels into "field|label"
 * strings, and builds a line, pie or bar chart from Uvo records with DelLineChart, DelPieChart or
 * DelBarChart. The chart is written as a JPEG to the servlet response and, when a file path is
 * given, is first saved to that file. Both constructors run the check and then produceChart, so
 * building the object already writes the image; calling produceChart again writes it once more.
 */
package org.solletra.stat;

import java.io.File;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/********************************************************************************************************************
 * 类说明: DelChart类用于产生图象事务
 *******************************************************************************************************************/
public class DelChart {
	private HttpServletResponse response;
	private boolean isDispValue;
	private boolean isVertical;
	private String title;
	private String xAxes;
	private String[] yenAxes;
	private String[] ycnAxes;
	private Collection dataColl;
	private String chartType;
	private int width;
	private int height;
	private String filePath;

	 
	//返回图象对象
	private JFreeChart jfreechart;

	//构造函数：同时把图象保存到filePath
	public DelChart(HttpServletResponse response, Collection dataColl, String xAxes, String[] yenAxes, String[] ycnAxes, String title, boolean isDispValue, boolean isVertical, String chartType, int width, int height, String filePath) throws Exception {
		this.response = response;		
		this.dataColl = dataColl;
		this.xAxes = xAxes;
		this.yenAxes = yenAxes;
		this.ycnAxes = ycnAxes;
		this.title = title;
		this.isDispValue = isDispValue;
		this.isVertical = isVertical;
		this.chartType = chartType;		
		this.width = width;
		this.height = height;
		this.filePath = filePath;

		//检查参数
		checkParameter();
		
		//产生图象对象
		produceChart();
	}
	
	//构造函数
	public DelChart(HttpServletResponse response, Collection dataColl, String xAxes, String[] yenAxes, String[] ycnAxes, String title, boolean isDispValue, boolean isVertical, String chartType, int width, int height) throws Exception {
		this.response = response;		
		this.dataColl = dataColl;
		this.xAxes = xAxes;
		this.yenAxes = yenAxes;
		this.ycnAxes = ycnAxes;
		this.title = title;
		this.isDispValue = isDispValue;
		this.isVertical = isVertical;
		this.chartType = chartType;		
		this.width = width;
		this.height = height;
		
		//检查参数
		checkParameter();
		
		//产生图象对象
		produceChart();
	}
	
	//检查参数
	private void checkParameter() throws Exception {
		if (title==null || title.equals("")) title = "图形标题";
		// Zero or negative sizes fall back to 800 by 500.
		if (width<=0) width = 800;
		if (height<=0) height = 500;
		// A null or unlisted type becomes "bar", e.g. "column" is replaced by "bar".
		if (chartType==null || (",bar,pie,line,".indexOf(chartType))==-1) chartType = "bar";
		if (xAxes==null || xAxes.equals("")) 
			throw new Exception("X轴设置不正确，其值不能为空.");
		
		if (yenAxes==null || yenAxes.length<=0)
			throw new Exception("Y轴英文设置不正确，其值不能为空.");
		
		// Labels may be null, in which case each field serves as its own label; if given, there
		// must be one per field.
		if (ycnAxes!=null && ycnAxes.length!=yenAxes.length)
			throw new Exception("Y轴中文与英文设置不同步.");
	}
	
	public void produceChart() throws Exception {				
		//1.产生中英文标题
		// A new array in the "field|label" form the chart classes split on; the caller's array is
		// left as it was, so a second call gives the same labels.
		String[] yAxes = new String[yenAxes.length];
		if (ycnAxes==null || ycnAxes.length<=0) {
			// For yenAxes {"ckye"} and no labels this gives "ckye|ckye"; with labels {"存款余额"} the
			// other branch gives "ckye|存款余额".
			for(int i=0; i<yenAxes.length; i++) yAxes[i] = new StringBuffer(String.valueOf(yenAxes[i])).append("|").append(yenAxes[i]).toString();
		}else{
			for(int i=0; i<yenAxes.length; i++) yAxes[i] = new StringBuffer(String.valueOf(yenAxes[i])).append("|").append(ycnAxes[i]).toString();
		}

		//2.产生JFreeChart对象
		try {
			// The content type is set before the chart is built, so it is already set if building
			// fails.
			response.setContentType("image/jpeg");
			if (chartType.equals("line")) {
				DelLineChart linechart = new DelLineChart(this.isDispValue, this.isVertical, this.title, this.xAxes, yAxes, this.dataColl);
				jfreechart = linechart.getJFreeChart();
			}else if (chartType.equals("pie")) {
				DelPieChart piechart = new DelPieChart(this.isDispValue, this.isVertical, this.title, this.xAxes, yAxes, this.dataColl);
				jfreechart = piechart.getJFreeChart();
			}else{
				// Any type other than line or pie, after checkParameter, gets a bar chart.
				DelBarChart barchart = new DelBarChart(this.isDispValue, this.isVertical, this.title, this.xAxes, yAxes, this.dataColl);
				jfreechart = barchart.getJFreeChart();
			}

			//3.如果需要，把图象对象保存为jpeg文件
			if (filePath!=null) {
				// The file is written before the response, so it exists even when writing to the
				// response fails.
				ChartUtilities.saveChartAsJPEG(new File(filePath), jfreechart, width, height);
			}

			//4.把图象对象写入定向输出流
			ChartUtilities.writeChartAsJPEG(response.getOutputStream(), 1.0f, jfreechart, width, height, null);
		}catch (Exception ex) {
			// Failures are printed and passed on to the caller.
			ex.printStackTrace();
			throw ex;
		}
	}
	
	//释放资源
	public void finalize() {
		// Clears references held by the object before it is collected.
		response = null;
		title = null;
		xAxes = null;
		yenAxes = null;
		ycnAxes = null;
		dataColl = null;
		chartType = null;
		
		jfreechart = null;
	}
}

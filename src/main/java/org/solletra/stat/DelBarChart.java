/*
 * Builds a JFreeChart bar chart from a collection of Uvo records. The constructor stores its
 * settings, builds a category dataset and then the chart, so getJFreeChart returns a finished
 * chart as soon as the object exists. Each Y entry has the form "field|label": the field is read
 * from every record as a number, the label names the series, and the record's X field value names
 * the category. main builds sample records, saves the chart as a JPEG file and shows it in a
 * window.
 */
package org.solletra.stat;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;
import org.vo.Uvo;

/********************************************************************************************************************
 * 类说明: DelBarChart类用于显示柱图
 *******************************************************************************************************************/
public class DelBarChart {
	/**
	 * When true, each bar is given a value label in createChart.
	 */
	private boolean valueLabels;
	private boolean isVertical;
	private String title;
	private String X_axis;    //X轴
	/**
	 * Each element must contain '|'; without it indexOf gives -1 and substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String[] Y_axis;  //Y轴
	/**
	 * Every element is cast to Uvo in createDataset.
	 */
	private Collection dataColl;
	private String filePath;
	
	/**
	 * Set by createChart during construction.
	 */
	private JFreeChart jfreechart;

	public DelBarChart(boolean valueLabels, boolean isVert, String title, String X_axis, String[] Y_axis, Collection dataColl) {
		this.valueLabels = valueLabels;
		this.isVertical = isVert;
		this.title = title;
		this.X_axis = X_axis;
		this.Y_axis = Y_axis;
		this.dataColl = dataColl;

		// The dataset must exist before createChart, which hands it to ChartFactory.
		CategoryDataset categorydataset = createDataset();
		createChart(categorydataset);
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/*************************************
	 * 函数说明: 创建数据集
	 ************************************/
	private CategoryDataset createDataset() {
		DefaultCategoryDataset defaultcategorydataset = new DefaultCategoryDataset();
		for(Iterator it = dataColl.iterator(); it.hasNext();) {
			Uvo uvo_data = (Uvo)it.next();
			for(int i = 0 ; i < Y_axis.length; i++) {
				// For entry "ckye|存款余额" and a record whose X field is A and whose ckye is
				// "300000", this reads "300000" and addValue(300000.0, "存款余额", A) adds one bar for
				// A in series 存款余额.
				String Y_axis_value  = uvo_data.getString( Y_axis[i].substring(0,Y_axis[i].indexOf("|")) );
				String Y_axis_cnname = Y_axis[i].substring(Y_axis[i].indexOf("|")+1, Y_axis[i].length());
				String X_axis_value  = uvo_data.getString(X_axis);
				// A null value adds no bar for that record and series; a non-numeric string makes
				// Double.valueOf throw NumberFormatException.
				if (Y_axis_value!=null) 
					defaultcategorydataset.addValue(Double.valueOf(Y_axis_value), Y_axis_cnname, X_axis_value);
			}			
		}		
		return defaultcategorydataset;
	}

	/*************************************
	 * 函数说明: 创建图表
	 ************************************/
	private void createChart(CategoryDataset categorydataset) {
		if (this.isVertical) {
			// Both axis labels are null; the flags turn on the legend and tooltips and leave URLs
			// off.
			jfreechart = ChartFactory.createBarChart(title, null, null, categorydataset, PlotOrientation.VERTICAL, true, true, false);
		}else{
			jfreechart = ChartFactory.createBarChart(title, null, null, categorydataset, PlotOrientation.HORIZONTAL, true, true, false);
		}
		jfreechart.setBackgroundPaint(Color.white);

		CategoryPlot categoryplot = jfreechart.getCategoryPlot();
		categoryplot.setRangeGridlinePaint(Color.white);
		// Puts the value axis on the left when vertical and at the bottom when horizontal.
		categoryplot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

		//	 format the range axis to show integers only
		NumberAxis numberaxis = (NumberAxis) categoryplot.getRangeAxis();
		numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		BarRenderer barrenderer = (BarRenderer) categoryplot.getRenderer();
		// Only a single series gets this fixed blue; with several series the renderer keeps its
		// own colour per series.
		if (this.Y_axis.length==1) barrenderer.setSeriesPaint(0, new Color(75, 75, 255));
		
		//	 disable bar outlines...
		barrenderer.setDrawBarOutline(false);

		// Leaves 10% of each category's width as gaps between the bars inside it.
		barrenderer.setItemMargin(.1);
		
		// Labels are attached only when valueLabels is true; otherwise bars carry no text.
		if (this.valueLabels) {
			barrenderer.setLabelGenerator(new StandardCategoryLabelGenerator());
			barrenderer.setItemLabelsVisible(true);
		}
	}
	
	public JFreeChart getJFreeChart() {
		return jfreechart;
	}

	/*************************************
	 * 函数说明: 程序入口
	 ************************************/
	public static void main(String args[]) {
		//=========================================
		//1.测试参数 
		boolean valueLabels = true;  				 
		boolean isVert = true;								
		String title="测试柱状图";							//图标标题
		String X_axis="jgmc";								//轴的对应字段
		String [] Y_axis={"ckye|存款余额","dkye|贷款余额","byj|备用金"};
		
		//=========================================
		//2.测试数据集合
		Collection col = new ArrayList();
		
		Uvo uvo_data1 = new Uvo();
		uvo_data1.set("jgmc", "无锡商行");
		// A null value here means the first record gets no bar in the 存款余额 series, through the
		// null check in createDataset.
		uvo_data1.set("ckye", null);
		uvo_data1.set("dkye", "200000");
		uvo_data1.set("byj",  "300000");
		col.add(uvo_data1);
		
		Uvo uvo_data2 = new Uvo();
		uvo_data2.set("jgmc", "镇江商行");
		uvo_data2.set("ckye", "200000");
		uvo_data2.set("dkye", "300000");
		uvo_data2.set("byj",  "400000");
		col.add(uvo_data2);
		
		Uvo uvo_data3 = new Uvo();
		uvo_data3.set("jgmc", "苏州商行");
		uvo_data3.set("ckye", "300000");
		uvo_data3.set("dkye", "400000");
		uvo_data3.set("byj",  "500000");
		col.add(uvo_data3);
		
		Uvo uvo_data4 = new Uvo();
		uvo_data4.set("jgmc", "南京商行");
		uvo_data4.set("ckye", "400000");
		uvo_data4.set("dkye", "500000");
		uvo_data4.set("byj",  "600000");
		col.add(uvo_data4);

		Uvo uvo_data5 = new Uvo();
		uvo_data5.set("jgmc", "上海商行");
		// Negative values are drawn as bars below zero.
		uvo_data5.set("ckye", "-500000");
		uvo_data5.set("dkye", "-600000");
		uvo_data5.set("byj",  "-700000");
		col.add(uvo_data5);

		Uvo uvo_data6 = new Uvo();
		uvo_data6.set("jgmc", "北京商行");
		uvo_data6.set("ckye", "500000");
		uvo_data6.set("dkye", "600000");
		uvo_data6.set("byj",  "700000");
		col.add(uvo_data6);

		Uvo uvo_data7 = new Uvo();
		uvo_data7.set("jgmc", "兰州商行");
		uvo_data7.set("ckye", "500000");
		uvo_data7.set("dkye", "600000");
		uvo_data7.set("byj",  "700000");
		col.add(uvo_data7);
		
		Uvo uvo_data8 = new Uvo();
		uvo_data8.set("jgmc", "长沙商行");
		uvo_data8.set("ckye", "500000");
		uvo_data8.set("dkye", "600000");
		uvo_data8.set("byj",  "700000");
		col.add(uvo_data8);
		
		Uvo uvo_data9 = new Uvo();
		uvo_data9.set("jgmc", "广州商行");
		uvo_data9.set("ckye", "500000");
		uvo_data9.set("dkye", "600000");
		uvo_data9.set("byj",  "700000");
		col.add(uvo_data9);
		
		Uvo uvo_data10 = new Uvo();
		uvo_data10.set("jgmc", "昆明商行");
		uvo_data10.set("ckye", "500000");
		uvo_data10.set("dkye", "600000");
		uvo_data10.set("byj",  "700000");
		col.add(uvo_data10);

		//=========================================
		//3.生成柱图对象
		DelBarChart barchart = new DelBarChart(valueLabels, isVert, title, X_axis, Y_axis, col);
		JFreeChart jfreechart = barchart.getJFreeChart();
		
		//=========================================
		//4.保存为jpeg文件
		try {
			// Saves 800 by 600 pixels to a fixed path; an IOException is only printed, and the
			// window below is still shown.
			ChartUtilities.saveChartAsJPEG(new File("c:/a.jpg"), jfreechart, 800, 600);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//=========================================
		//5.显示图象
		ChartPanel chartpanel = new ChartPanel(jfreechart);
		// The on-screen size, 800 by 500, differs from the saved file's.
		chartpanel.setPreferredSize(new Dimension(800, 500));

		ApplicationFrame frame = new ApplicationFrame("java");
		frame.setContentPane(chartpanel);
		frame.pack();
		RefineryUtilities.centerFrameOnScreen(frame);
		frame.setVisible(true);
	}
}

/*
 * Builds a JFreeChart line chart from a collection of Uvo records in the same way as the bar
 * chart: the constructor builds a category dataset from "field|label" Y entries and then the
 * chart, which getJFreeChart returns. The chart marks each point with a shape, shows both shapes
 * and lines in the legend, keeps zero on the value axis, and adds value labels when asked. main
 * shows a sample chart in a window without saving a file.
 */
package org.solletra.stat;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;
import org.vo.Uvo;

/********************************************************************************************************************
 * 类说明: DelLineChart类用于显示线图
 *******************************************************************************************************************/
public class DelLineChart {
	private boolean valueLabels;
	private boolean isVertical;
	private String title;
	private String X_axis;    //X轴
	/**
	 * Each element must contain '|', or the substring call in createDataset throws
	 * StringIndexOutOfBoundsException.
	 */
	private String[] Y_axis;  //Y轴
	/**
	 * Every element is cast to Uvo.
	 */
	private Collection coll;
	
	//返回图象对象
	private JFreeChart jfreechart;
	
	public DelLineChart(boolean valueLabels, boolean isVert, String title, String X_axis, String[] Y_axis, Collection coll) {
		this.valueLabels = valueLabels;
		this.isVertical = isVert;
		this.title = title;
		this.X_axis = X_axis;
		this.Y_axis = Y_axis;
		this.coll = coll;

		// Dataset first, since createChart needs it.
		CategoryDataset categorydataset = createDataset();
		createChart(categorydataset);
	}

	/****************************
	 * 函数说明: 创建一个数据集合
	 ***************************/
	private CategoryDataset createDataset() {
		DefaultCategoryDataset defaultcategorydataset = new DefaultCategoryDataset();
		for(Iterator it = coll.iterator(); it.hasNext();) {
			Uvo uvo_data = (Uvo)it.next();
			for(int i = 0 ; i < Y_axis.length; i++) {
				// For "dkye|贷款余额" and a record with dkye "200000", this reads "200000", giving the
				// point 200000.0 in series 贷款余额 at the category named by the record's X field.
				String Y_axis_value  = uvo_data.getString( Y_axis[i].substring(0,Y_axis[i].indexOf("|")) );
				String Y_axis_cnname = Y_axis[i].substring(Y_axis[i].indexOf("|")+1, Y_axis[i].length());
				String X_axis_value  = uvo_data.getString(X_axis);
				// Null values add no point; a non-numeric string makes Double.valueOf throw
				// NumberFormatException.
				if (Y_axis_value!=null)
					defaultcategorydataset.addValue(Double.valueOf(Y_axis_value), Y_axis_cnname, X_axis_value);
			}			
		}
		return defaultcategorydataset;
	}

	/****************************
	 * 函数说明: 创建图象对象
	 ***************************/
	private void createChart(CategoryDataset categorydataset) {
		if (isVertical) {
			jfreechart = ChartFactory.createLineChart(title, null, null, categorydataset, PlotOrientation.VERTICAL, true, true, false);
		}else{
			jfreechart = ChartFactory.createLineChart(title, null, null, categorydataset, PlotOrientation.HORIZONTAL, true, true, false);
		}
		// The cast expects the legend created by the legend flag above to be a StandardLegend; any
		// other type would throw ClassCastException.
		StandardLegend standardlegend = (StandardLegend)jfreechart.getLegend();
		standardlegend.setDisplaySeriesShapes(true);
		// Legend shapes are drawn at 1.5 times their size in each direction.
		standardlegend.setShapeScaleX(1.5D);
		standardlegend.setShapeScaleY(1.5D);
		standardlegend.setDisplaySeriesLines(true);
		jfreechart.setBackgroundPaint(Color.white);

		// createLineChart builds a category plot, which this cast relies on.
		CategoryPlot categoryplot = (CategoryPlot) jfreechart.getPlot();
		categoryplot.setRangeGridlinePaint(Color.white);

		//	format the range axis to show integers only
		NumberAxis numberaxis = (NumberAxis) categoryplot.getRangeAxis();
		numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// With sample values between 100000 and 700000, the axis still starts at zero rather than
		// near 100000.
		numberaxis.setAutoRangeIncludesZero(true);

		LineAndShapeRenderer lineandshaperenderer = (LineAndShapeRenderer) categoryplot.getRenderer();
		// Draws a shape at each data point in addition to the line.
		lineandshaperenderer.setDrawShapes(true); 
		
		// Item labels are added only when valueLabels is true.
		if (this.valueLabels) {
			lineandshaperenderer.setItemLabelsVisible(true);
			lineandshaperenderer.setLabelGenerator(new StandardCategoryLabelGenerator());
		}			
	}

	public JFreeChart getJFreeChart() {
		return jfreechart;
	}

	public static void main(String args[]) {
		//================================
		//1.参数设置
		boolean valueLabels=false; 				
		// Vertical orientation puts the categories along the bottom.
		boolean isVertical=true;
		String title="测试线状图";							//图标标题
		// The yf field holds the category names in the sample records.
		String X_axis = "yf";								//轴的对应字段
		String [] Y_axis={"ckye|存款余额","dkye|贷款余额","byj|备用金"};
		
		//================================
		//2.测试字段
		Collection coll=new ArrayList();

		Uvo uvo_data1=new Uvo();
		uvo_data1.set("yf" , "无锡商行" );
		uvo_data1.set("ckye" ,"100000" );
		uvo_data1.set("dkye" ,"200000" );
		uvo_data1.set("byj" ,"300000" );
		coll.add(uvo_data1);
		
		Uvo uvo_data2=new Uvo();
		uvo_data2.set("yf" , "镇江商行" );
		uvo_data2.set("ckye" ,"200000" );
		uvo_data2.set("dkye" ,"300000" );
		uvo_data2.set("byj" ,"400000" );
		coll.add(uvo_data2);
		
		Uvo uvo_data3=new Uvo();
		uvo_data3.set("yf" , "苏州商行" );
		uvo_data3.set("ckye" ,"300000" );
		uvo_data3.set("dkye" ,"400000" );
		uvo_data3.set("byj" ,"500000" );
		coll.add(uvo_data3);
		
		Uvo uvo_data4=new Uvo();
		uvo_data4.set("yf" , "南京商行" );
		uvo_data4.set("ckye" ,"400000" );
		uvo_data4.set("dkye" ,"500000" );
		uvo_data4.set("byj" ,"600000" );
		coll.add(uvo_data4);
		
		Uvo uvo_data5=new Uvo();
		uvo_data5.set("yf" , "上海商行" );
		uvo_data5.set("ckye" ,"500000" );
		uvo_data5.set("dkye" ,"600000" );
		uvo_data5.set("byj" ,"700000" );
		coll.add(uvo_data5);
		
		//================================
		//3.生成线状图
		DelLineChart linechart=new DelLineChart(valueLabels, isVertical,title,X_axis,Y_axis,coll);
		// The chart is complete once the constructor returns.
		JFreeChart jfreechart = linechart.getJFreeChart();
		
		//================================
		//4.显示图象
		ChartPanel chartpanel = new ChartPanel(jfreechart);
		// Shows the chart at 800 by 500 in a centred window; nothing is saved to disk.
		chartpanel.setPreferredSize(new Dimension(800, 500));

		ApplicationFrame frame = new ApplicationFrame("java");
		frame.setContentPane(chartpanel);
		frame.pack();
		RefineryUtilities.centerFrameOnScreen(frame);
		frame.setVisible(true);
	}
}

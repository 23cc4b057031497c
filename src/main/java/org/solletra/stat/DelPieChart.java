/*
 * Builds a JFreeChart multiple-pie chart from a collection of Uvo records and hands it out through
 * getJFreeChart. The constructor stores its arguments, then calls createDataset, which turns each
 * record and each configured value field into one dataset cell. It then calls createChart, which
 * draws that dataset as a grid of pies and styles them. All the work happens in the constructor,
 * so the chart is ready as soon as the object exists. main fills ten sample records and shows the
 * chart in a window.
 */
package org.solletra.stat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieItemLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;
import org.jfree.util.TableOrder;
import org.vo.Uvo;

/**
 * 使用jfreechart生成多饼图
 */
public class DelPieChart
{
	/**
	 * When true, every pie gets slice labels showing the slice key and its percentage; when false,
	 * createChart removes the labels.
	 */
	private boolean valueLabels;//是否显示占用率
	/**
	 * Chooses how the dataset is split into pies: true passes TableOrder.BY_COLUMN, giving one pie
	 * per X value, and false passes BY_ROW, giving one pie per Y field.
	 */
	private boolean byRow;//是否排列
	private String title;//图表名称
	/**
	 * Uvo field name whose value becomes the column key, that is the category, of each cell.
	 */
	private String X_axis;//X轴数据
	/**
	 * Each entry has the form "field|label": the part before the first "|" is the Uvo field to
	 * read and the part after is the series name. For example, "ckye|存款余额" reads field ckye into
	 * series 存款余额. An entry with no "|" makes substring throw.
	 */
	private String[] Y_axis;//Y轴数据
	/**
	 * Raw collection; createDataset casts every element to Uvo.
	 */
	private Collection coll;//数据集
	private JFreeChart jfreechart;//此类JFreeChart包必须导入 org.jfree.chart.*

	/**
	 * jfreechart生成饼图
	 * @param coll 分析的数据集
	 */
	public DelPieChart(boolean valueLabels,boolean byRow,String title,String X_axis,String[] Y_axis,Collection coll)
	{
		this.valueLabels=valueLabels;//是否显示占用率
		this.byRow=byRow;//是否排列
		this.title=title;//图表名称
		this.X_axis=X_axis;//X轴数据
		this.Y_axis=Y_axis;//Y轴数据
		this.coll=coll;//数据集

		//1.生成数据集
		CategoryDataset dataset = createDataset();

		//2.创建一个JFreeChart组件
		createChart(dataset);
	}
	//============================================================================
	/**
	 * jfreechart生成数据集
	 * 此类JFreeChart包必须导入 org.jfree.data.* 和 org.vo.Uvo类
	 */
    private CategoryDataset createDataset()
    {
        // For each record, adds one value per Y_axis entry, so n records and m entries give up to
        // n times m cells keyed by series label and X value. A later record with the same X value
        // replaces the earlier value for that series.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        Iterator it=coll.iterator();
        while(it.hasNext())
        {
            Uvo uvo_data=(Uvo)it.next();
            for(int i=0;i<Y_axis.length;i++)
            {
                //生成数据集
                String Y_axis_value=uvo_data.getString(Y_axis[i].substring(0,Y_axis[i].indexOf("|")));
                String Y_axis_cnname=Y_axis[i].substring(Y_axis[i].indexOf("|")+1,Y_axis[i].length());
                String X_axis_value=uvo_data.getString(X_axis);

                // A value that is missing or not numeric leaves this at 0.0, because the parse
                // failure is caught and ignored. The cell is still added with 0.0.
                double value=0.00;

                try
                {
                    // Text such as "100000" yields 100000.0, which is unboxed into value.
                    value=Double.valueOf(Y_axis_value);
                }
                catch(Exception e)
                {}

                dataset.addValue(value,Y_axis_cnname,X_axis_value);//(数据，Y轴数据名称中文，X轴数据)
            }
        }
        return dataset;
    }
	//============================================================================
	/**
     * jfreechart创建一个JFreeChart组件
     */
    private void createChart(CategoryDataset categorydataset)
    {
    	// With byRow true the chart uses BY_COLUMN. With main's data that yields ten pies, one per
    	// bank name, each split into three slices for the three Y fields.
    	if(byRow)//图表是否按列排列
    	{
    		// The three flags turn on the legend and tooltips and turn off URL generation.
    		this.jfreechart=ChartFactory.createMultiplePieChart(title,categorydataset,TableOrder.BY_COLUMN,true,true,false);//图表按列排列,此类JFreeChart包必须导入 org.jfree.util.TableOrder
    	}
    	else
    	{
    		this.jfreechart=ChartFactory.createMultiplePieChart(title,categorydataset,TableOrder.BY_ROW,true,true,false);//图表按行排列,此类JFreeChart包必须导入 org.jfree.util.TableOrder
    	}

		// createMultiplePieChart builds a chart whose plot is a MultiplePiePlot, so this cast
		// matches what the factory returns.
		MultiplePiePlot multiplePlot=(MultiplePiePlot)jfreechart.getPlot();//此类JFreeChart包必须导入 org.jfree.chart.plot.*
		multiplePlot.setBackgroundPaint(Color.white);
		multiplePlot.setOutlineStroke(new BasicStroke(1.0F));

		// The MultiplePiePlot draws every sub-pie from this single template chart, so styling its
		// PiePlot below changes all pies at once.
		JFreeChart chart=multiplePlot.getPieChart();
		PiePlot piePlot=(PiePlot)chart.getPlot();//此类JFreeChart包必须导入 org.jfree.chart.plot.*
		if(valueLabels)
        {
			piePlot.setBackgroundPaint(null);
			piePlot.setOutlineStroke(null);
			// "{0}" is the slice key and "{2}" its share of the pie, formatted by the percent
			// instance. For 无锡商行 in main, 100000 of a 600000 total shows as "存款余额 (17%)".
			piePlot.setLabelGenerator(new StandardPieItemLabelGenerator("{0} ({2})",NumberFormat.getNumberInstance(),NumberFormat.getPercentInstance()));
			piePlot.setLabelFont(new Font("SansSerif",Font.PLAIN,9));
			// An interior gap of 0.3 keeps 30 percent of each pie's area as space around it, which
			// leaves room for the labels.
			piePlot.setInteriorGap(0.3D);
		}
		else
		{
			// A null generator draws no slice labels.
			piePlot.setLabelGenerator(null);
		}
    }
	//============================================================================
    /**
     * 得到jfreechart组件
     */
    public JFreeChart getJFreeChart()
    {
    	// Set by createChart, which the constructor always calls before this can be reached.
    	return jfreechart;
    }
	//============================================================================
	/**
	 * 测试函数
	 */
    public static void main(String[] args)
	{
    	//=================================
    	boolean valueLabels=false;
    	boolean byRow=true;
    	String title="测试饼状图";
    	String X_axis="jgmc";
    	// Three value fields, each in "field|label" form, so each pie gets three slices.
    	String[] Y_axis={"ckye|存款余额","dkye|贷款余额","byj|备用金"};
    	Collection coll=new ArrayList();
    	Uvo uvo_data1=new Uvo();
    	uvo_data1.set("jgmc","无锡商行");
    	uvo_data1.set("ckye","100000");
    	uvo_data1.set("dkye","200000");
    	uvo_data1.set("byj","300000");
    	coll.add(uvo_data1);
    	Uvo uvo_data2=new Uvo();
    	uvo_data2.set("jgmc","镇江商行");
    	uvo_data2.set("ckye","200000");
    	uvo_data2.set("dkye","300000");
    	uvo_data2.set("byj","400000");
    	coll.add(uvo_data2);
    	Uvo uvo_data3=new Uvo();
    	uvo_data3.set("jgmc","苏州商行");
    	uvo_data3.set("ckye","300000");
    	uvo_data3.set("dkye","400000");
    	uvo_data3.set("byj","500000");
    	coll.add(uvo_data3);
    	Uvo uvo_data4=new Uvo();
    	uvo_data4.set("jgmc","南京商行");
    	uvo_data4.set("ckye","400000");
    	uvo_data4.set("dkye","500000");
    	uvo_data4.set("byj","600000");
    	coll.add(uvo_data4);
    	Uvo uvo_data5=new Uvo();
    	uvo_data5.set("jgmc","上海商行");
    	uvo_data5.set("ckye","500000");
    	uvo_data5.set("dkye","600000");
    	uvo_data5.set("byj","700000");
    	coll.add(uvo_data5);
    	Uvo uvo_data6=new Uvo();
    	uvo_data6.set("jgmc","北京商行");
    	uvo_data6.set("ckye","500000");
    	uvo_data6.set("dkye","600000");
    	uvo_data6.set("byj","700000");
    	coll.add(uvo_data6);
    	Uvo uvo_data7=new Uvo();
    	uvo_data7.set("jgmc","兰州商行");
    	uvo_data7.set("ckye","500000");
    	uvo_data7.set("dkye","600000");
    	uvo_data7.set("byj","700000");
    	coll.add(uvo_data7);
    	Uvo uvo_data8=new Uvo();
    	uvo_data8.set("jgmc","长沙商行");
    	uvo_data8.set("ckye","500000");
    	uvo_data8.set("dkye","600000");
    	uvo_data8.set("byj","700000");
    	coll.add(uvo_data8);
    	Uvo uvo_data9=new Uvo();
    	uvo_data9.set("jgmc","广州商行");
    	uvo_data9.set("ckye","500000");
    	uvo_data9.set("dkye","600000");
    	uvo_data9.set("byj","700000");
    	coll.add(uvo_data9);
    	Uvo uvo_data10=new Uvo();
    	uvo_data10.set("jgmc","昆明商行");
    	uvo_data10.set("ckye","500000");
    	uvo_data10.set("dkye","600000");
    	uvo_data10.set("byj","700000");
    	coll.add(uvo_data10);
    	//=================================

    	DelPieChart pieChart=new DelPieChart(valueLabels,byRow,title,X_axis,Y_axis,coll);
		// ChartPanel wraps the chart in a Swing component, given an 800 by 500 preferred size
		// next.
		JFreeChart chart=pieChart.getJFreeChart();
		ChartPanel panel=new ChartPanel(chart);
        panel.setPreferredSize(new Dimension(800,500));

		ApplicationFrame frame=new ApplicationFrame("java");//此类JFreeChart包必须导入 org.jfree.ui.ApplicationFrame
        frame.setContentPane(panel);
        // pack sizes the frame to the panel's preferred size before the frame is centred and
        // shown.
        frame.pack();
        RefineryUtilities.centerFrameOnScreen(frame);//居中
        frame.setVisible(true);//此类JFreeChart包必须导入 org.jfree.ui.RefineryUtilities
	}
}

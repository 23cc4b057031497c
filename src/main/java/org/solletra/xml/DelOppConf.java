/*
 * Loads configuration as flat Properties from an XML file and writes Properties back to it.
 * Reading treats the root's children as sections and stores each section's child elements as name
 * to text. Writing puts every key under a single database element beneath a conf root, so any
 * earlier section grouping is replaced. updFromXML ties the two together: it reads the current
 * file, overlays the given values, rewrites the file and reloads the result into Config.p, while
 * the parameterless overloads locate the file through getPath.
 */
package org.solletra.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.util.Config;
import org.util.Debug;

public class DelOppConf {
	/**
	 * Prefers config.xml under the class root and falls back to ptconfig.xml when that is absent;
	 * the fallback path is returned whether or not it exists, so a later write creates it.
	 */
	private static String getPath() {
		String xml = org.solletra.DelPublic.getClassRoot()
				+ "/config.xml";
		if (!new File(xml).exists()) {
			xml = org.solletra.DelPublic.getClassRoot()+ "/ptconfig.xml";
		}
		return xml;
	}
	/**
	 * Only two levels are read: deeper elements and text lying directly under the root or a
	 * section are ignored, and a name repeated in a later section overwrites the earlier value.
	 * Any parse or I/O error is printed and the properties gathered so far, possibly none, are
	 * returned.
	 */
	public static final Properties readFromXML(String path) {
		Properties prop = new Properties();
		SAXBuilder sb = new SAXBuilder();//創建一個DOM文檔構建器
		// 不解析外部實體
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document doc = sb.build(new FileInputStream(path));//將文檔讀入内存
			//得到根節點
			Element root = doc.getRootElement();
			List rootChildren = root.getChildren();
			List children=null;
			Iterator iter1=rootChildren.iterator();
			while(iter1.hasNext()){
				Element section = (Element)iter1.next();
				children = section.getChildren();
				Iterator iter2=children.iterator();					
				while(iter2.hasNext()){
					Element item = (Element)iter2.next();
					prop.setProperty(item.getName(), item.getText());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}
	
	public static final Properties readFromXML() {
		
		return readFromXML(getPath());
	}	
	/**
	 * The file at path is overwritten; element names come straight from the keys, so a key that is
	 * not a valid XML name makes the Element constructor throw before the file is opened.
	 */
	public static void writeToXML(Properties para, String path) throws Exception {
		//創建文檔實例
		org.jdom.Document document = new org.jdom.Document(new Element("conf"));
		//創建節點
		Element element0 = new Element("database");
		//把節點添加到文檔中
		document.getRootElement().addContent(element0);
		for (Enumeration e = para.propertyNames(); e.hasMoreElements();){
			String ele = (String) e.nextElement();
			// conver2Valid returns its argument unchanged, so values are written exactly as
			// stored.
			Element element1 = new Element(ele).setText(DelPublic.conver2Valid(para.getProperty(ele)));
			//把節點添加到database節點中
			element0.addContent(element1);
		}
		//創建一個XMLOutputter對象
		XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());
		//輸出到文件
		FileOutputStream file = new FileOutputStream(path);
		outp.output(document, file);
		file.close();
	}
	public static void writeToXML(Properties para) throws Exception {
		
		String path = getPath();
		writeToXML(para, path);
	}
	/**
	 * Null or empty input leaves the file and Config.p untouched.
	 */
	public static final void updFromXML(Properties para) {

		Properties prop = readFromXML();
		if(para == null || para.size() < 1) return;
		if(prop.size() < 1 && new File(getPath()).exists()) return; //配置文件读不出时不改写，以免清掉原有配置
		for (Enumeration e = para.propertyNames(); e.hasMoreElements();) {
			String name=(String)e.nextElement();
			prop.setProperty(name, para.getProperty(name));
		}
		try{
			DelOppConf.writeToXML(prop);
			// Reloading from disk keeps Config.p equal to what was actually written.
			Config.p=DelOppConf.readFromXML();
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	public static void printConf() {
		Properties prop = readFromXML();
		if(prop == null || prop.size() < 1) return;
		String s = "";
		for (Enumeration e = prop.propertyNames();e.hasMoreElements();){
			Object o = e.nextElement();
			s += o.toString() + " : " + prop.getProperty((String)o) + "\n";
		}
		Debug.prtOut(s);
	}
	/**
	 * Builds one "key : value" line per entry in the Properties enumeration order and prints them
	 * in a single call; the parameterless printConf does the same for the file's contents.
	 */
	public static void printConf(Properties prop) {
		
		if(prop == null || prop.size() < 1) return;
		String s = "";
		for (Enumeration e = prop.propertyNames();e.hasMoreElements();){
			Object o = e.nextElement();
			s += o.toString() + " : " + prop.getProperty((String)o) + "\n";
		}
		Debug.prtOut(s);
	}	
	public static void main(String args[]){
		Properties prop = new Properties();
		prop.setProperty("TABLES", "test111");
		prop.setProperty("MAXROW", "5000111");
		prop.setProperty("LOGPATH", "C:\\cp.log111");
		prop.setProperty("DATAPATH", "working111");
		readFromXML("D:/project/jWplat/classes/dbDump.xml");
	
	}
}

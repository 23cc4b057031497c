/*
 * Database helper built on the transaction supplied by IDelegate. Query methods build SQL from
 * table names, keep the latest ResultSet in grs and return it; getElements then describes that
 * result set's columns, so a query must run first and closeRsPsp releases it afterwards. Table
 * listing and bulk clearing use JDBC metadata or the DB2 catalog, with Config.tables as a
 * fallback. The remaining helpers turn objects into serialized bytes or ISO-8859-1 strings and
 * back, convert bytes to and from upper-case hex, and call methods by reflection.
 */
package org.solletra.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.db.DBTransaction;
import org.solletra.IDelegate;
import org.util.Config;
import org.util.Debug;
import org.vo.Uvo;

public class DelPublic extends IDelegate {
	/**
	 * Replaced by every query method, getMaxCount included, so getElements and closeRsPsp act on
	 * whichever result set was stored last.
	 */
	private ResultSet grs;
	public DelPublic() {
	}
	/**
	 * The table text is concatenated into the SQL unchanged, so it must be a valid table reference
	 * for the database.
	 */
	public ResultSet setResultSet(String table) throws Exception{
		String sql = "select * from " + table;
		grs = this.getTransaction().executeQuery1(sql);
		return grs;
	}
	/**
	 * Returns its argument unchanged; writeToXML passes every value through it.
	 */
	public static String conver2Valid(String str){
		return str;
	}

	/**
	 * Null or blank input is returned as is; otherwise every backslash is removed, the regex
	 * "\\\\" matching one backslash, so a\b becomes ab.
	 */
	public static String conver2ValidSql(String str){
		if(str == null || str.trim().equals("")) return str;
		if(str.indexOf("\\")!=-1){
			str=str.replaceAll("\\\\","");
		}

		return str;
	}	
	
	/**
	 * Uses LIMIT offset,count syntax, so toRow acts as a row count rather than an end row: fromRow
	 * 20 and toRow 10 yield rows 21 to 30. The order clause is added only when order is non-blank.
	 */
	public ResultSet setResultSet(String table,int fromRow,int toRow,String order) throws Exception{
		String orderby =  (order != null && !"".equals(order.trim()))? " order by "+order+" " : "";
		String sql = "select * from " + table+orderby+" limit "+fromRow+","+toRow;
		grs = this.getTransaction().executeQuery1(sql);
		return grs;
	}
	/**
	 * Returns 0 when the count query yields no row.
	 */
	public int getMaxCount(String table) throws Exception{
		String sql = "select count(*) from " + table;
		grs = this.getTransaction().executeQuery1(sql);
		if(grs.next()){
			return grs.getInt(1);
		}
		return 0;
	}
	public ResultSet setRsBySql(String sql) throws Exception{
		
		grs = this.getTransaction().executeQuery1(sql);
		return grs;
	}
	/**
	 * Nulling grs after closing makes a second call do nothing; errors raised while closing are
	 * discarded.
	 */
	public void closeRsPsp(){
	    try{
	    	if(grs!=null){
	    		grs.close();
	    		grs=null;
	    	}
	    }catch(Exception e){}		
	}

	/**
	 * The table name is passed along but not used to query, so setResultSet or setRsBySql for that
	 * table must have been called first.
	 */
	public Collection getElements(String table) throws Exception{
		Collection coll=getColumns(table,grs);
		return coll;
	}
	/**
	 * Produces one Uvo per column with enname, type1 (the JDBC type code as text), typename,
	 * length and property.
	 */
	private Collection getColumns(String tabName,ResultSet rs) throws Exception{
		Collection coll=new ArrayList();
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount=rsmd.getColumnCount();
		for(int i=0;i<columnCount;i++){
			Uvo uvo=new Uvo();
			String columnName = rsmd.getColumnName(i+1);
			String columnType = getType(rsmd.getColumnType(i+1));
			String columnTypeName = rsmd.getColumnTypeName(i + 1);
			// 跳过自增列
			if(Config.AutoIncrease.toLowerCase().indexOf(","+columnName.toLowerCase()+",")!=-1) continue;
			rsmd.getCatalogName(i + 1);
			String columnLen = String.valueOf(rsmd.getColumnDisplaySize(i + 1));
			String precision =String.valueOf(rsmd.getPrecision(i+1));
			int isnull = rsmd.isNullable(i + 1);
			// The match is case-sensitive and on any substring, so "userid" qualifies; a nullable
			// column (isNullable 1) then stores 391.
			if(columnName.indexOf("id")!=-1){
				isnull = isnull + 390;
			}
			String scale= String.valueOf(rsmd.getScale(i+1));
			uvo.setString("enname", columnName);
			uvo.setString("type1", columnType);
			uvo.setString("typename", columnTypeName);
			
			// For type code 17 the length is the precision alone when scale is 255, otherwise
			// "precision,scale", such as "10,2"; every other type uses the display size.
			if( columnType != null && columnType.trim().equals("17")){
				if(scale.equals("255")){
					uvo.setString("length", precision);
				}else{
					uvo.setString("length", precision + "," + scale);
				}
			}else{
				uvo.setString("length", columnLen);
			}
			uvo.setInt("property", isnull);
			coll.add(uvo);
		}
		return coll;
	}
	/**
	 * Renders the code in decimal, so 12 becomes "12".
	 */
	private String getType(int typeNum) throws Exception{
		String s="";
		s+=typeNum;
		return s;
	}
	
	/**
	 * Under a DB2 configuration the first column of every syscat.tables row is collected and
	 * schema, tablemask and types play no part; otherwise column 3 of getTables, TABLE_NAME, is
	 * used. An empty result falls back to Config.tables through Arrays.asList, a fixed-size list
	 * that rejects add and remove.
	 */
	public Collection getTables(String schema, String tablemask, String[] types) throws Exception{
		ResultSet results = null;
		//表所在的catalog name 通常是据库名
		String catalog = null;
		Collection coll=new ArrayList();
		//从 Connection 中获取 DatabaseMetaData 对象
		Connection con = this.getTransaction().getConnection();
		catalog = con.getCatalog();
		DatabaseMetaData dma = con.getMetaData();
		if(Config.dataBase.equalsIgnoreCase("DB2")){
			String sql="select * from syscat.tables";
			PreparedStatement ps = con.prepareStatement(sql);
			results = ps.executeQuery();
			while(results.next()) {
				coll.add(results.getString(1));
			}
			ps.close();
		}else{
			results = dma.getTables(catalog,schema, tablemask, types);
			while (results.next()) {
				coll.add(results.getString(3));
			}
		}
		results.close();
		if((coll.size() < 1) && (Config.tables.length > 0)){
			coll=Arrays.asList(Config.tables);
		}
		return coll;
	}

	/**
	 * Runs one delete per table, closing each statement before the next; whether earlier deletes
	 * persist after a failure depends on the transaction's commit handling.
	 */
	public void clearData() throws Exception{
		String[] types = {"TABLE"};
		Collection tables = this.getTables(null, "%", types);
		if(tables == null || tables.size() < 1){
			throw new Exception("得不到数据库中的表");
		}
		Iterator it = tables.iterator();
		while(it.hasNext()){
			String sql = "delete from "+it.next();
			getTransaction().executeUpdate(sql);
			getTransaction().closeStmt();
		}	
	}

	/**
	 * All truncates go to the database in one batch, and the finally block closes the statement
	 * even when the list is empty and the exception is thrown.
	 */
	public void clearData(Collection tables) throws Exception{
		Statement st=this.getTransaction().getConnection().createStatement();
		try{
		if(tables == null || tables.size() < 1){
			throw new Exception("得不到数据库中的表");
		}
		Iterator it = tables.iterator();
		while(it.hasNext()){
			String sql = "truncate table "+it.next();
			st.addBatch(sql);
		}
		int[]	count=st.executeBatch();
		Debug.prtOut("truncate "+count.length);
		}finally{
		st.close();
		}
	}	
	private Collection getColumns(String schema, String tableNames,String columnNames) throws Exception{
		ResultSet results = null;
		//表所在的catalog name 通常是据库名
		String catalog = null;
		Collection coll=new ArrayList();
		try {
			//从 Connection 中获取 DatabaseMetaData 对象
			Connection con = this.getTransaction().getConnection();
			DatabaseMetaData dma = con.getMetaData();
			results = dma.getColumns(catalog, schema, tableNames,columnNames);
			ResultSetMetaData rsmd = results.getMetaData();
			rsmd.getColumnCount();
			int i = 1;
			while (results.next()) {
			}
			results.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return coll;
	}
	/**
	 ** 将Object o 转换成 String s
	 */
	public String object2String(Object o) throws Exception{
		// Numbers and strings become their String.valueOf text and null becomes ""; any other
		// object is Java-serialized and must be Serializable.
		if(o==null){
			return "";
		}else if(o instanceof Integer){
			return String.valueOf(o);
		}else if(o instanceof Long){
			return String.valueOf(o);
		}else if(o instanceof Float){
			return String.valueOf(o);
		}else if(o instanceof Double){
			return String.valueOf(o);
		}else if(o instanceof BigDecimal){
			return String.valueOf(o);
		}else if(o instanceof String){
			return String.valueOf(o);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		byte[] byteObj = baos.toByteArray();
		// ISO-8859-1 maps each byte 0 to 255 to exactly one char, which is what lets string2Object
		// rebuild the same bytes.
		String strObj = new String(byteObj,"ISO8859_1");
		return strObj;
	}
	
	/**
	 * Unlike object2String, a serialization failure here is printed and yields null instead of an
	 * exception.
	 */
	public byte[] object2Bytes(Object o) throws Exception{
		byte[] byteObj = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			byteObj = baos.toByteArray();
		} catch (Exception e) {
			System.err.println("object2Bytes出错：");
			e.printStackTrace();
		}
		return byteObj;
	}
	
	/**
	 *将String s 转换成 Object o 
	 */
	public Object string2Object(String str) throws Exception {
		// The string must come from object2String; chars above 0xFF would not survive the encoding
		// and would corrupt the stream.
		byte[] byteObj1 = str.getBytes("ISO8859_1");
		ByteArrayInputStream bais = new ByteArrayInputStream(byteObj1);
		ObjectInputStream  ois = new ObjectInputStream(bais);
		Object obj = ois.readObject();
		return obj;
	}
	
	public Object bytes2Object(byte[] byteObj1) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(byteObj1);
		ObjectInputStream  ois = new ObjectInputStream(bais);
		Object obj = ois.readObject();
		return obj;
	}
	
	/**
	 * 将byte[]转为十六进制字符串
	 * @param ib byte[]
	 * @return 转换后的字符串
	 */
	 public String bytes2HEX(byte[] ib){
		// Reuses the instance field buffer, so concurrent calls on one instance interfere; {0x1F,
		// (byte)0xA0} gives "1FA0".
		buffer = new StringBuffer();
		for(int i=0;i<ib.length;i++){
			buffer.append(byte2HEX(ib[i]));
		}
		return buffer.toString();
	}
	
	 private static char[] Digit = {'0', '1', '2', '3', '4',
         '5', '6', '7', '8', '9',
         'A', 'B', 'C', 'D', 'E',
         'F'};
	 public String byte2HEX(byte ib){	
		char[] ob = new char[2];
		// The byte is sign-extended to int before the shift, and the 0x0f mask keeps only the high
		// nibble: (byte)0xA0 gives index 10, 'A'.
		ob[0] = Digit[(ib >>>4) & 0X0f];
		ob[1] = Digit[ib & 0X0f];
		return new String(ob);
	 }

	 /**
	  * Odd-length input returns a single zero byte instead of throwing.
	  */
	 public byte[] HEX2bytes(String s){
		char[] c = s.toCharArray();
		if(c.length % 2 != 0){
			return new byte[1];
		}
		byte[] b = new byte[c.length / 2];
		byte b0;
		byte b1;
		int j = 0;
		for(int i=0;i<c.length;i += 2){
			// Prefixing "0" keeps each single hex digit parseable as a byte 0 to 15; a non-hex
			// char throws NumberFormatException.
			b0 = Byte.parseByte("0" + c[i],16);
			b1 = Byte.parseByte("0" + c[i+1],16);
			// Combines the two nibbles: "1F" gives 1<<4 | 15 = 31.
			b[j++] = (byte)(b0<<4 | b1);
		}
		return b;
		
	 }
	
	private StringBuffer buffer;
	
	 /**
	 * 得到指定路径下的文件对象
	 * @param path String 指定的具体路径
	 * @param sFilter String 不为null时只返回文件夹
	 * @return File[] 返回的当前路径下的文件列表
	 */
	private File[] getFileObject(String path,String sFilter){
		// A null path falls back to "c:\\"; listFiles returns null when the path is not a readable
		// directory.
		if(path==null){
			path = "c:\\";
		}
		File dir=new File(path);
		File[] files = null;
		if(sFilter!=null){
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory();
				}
			};
			files = dir.listFiles(fileFilter);
		}else{
			files = dir.listFiles();
		}
		return files;
	}
	
	/**
	 * Needs a public no-argument constructor and a public method with exactly the given parameter
	 * types; an exception thrown by the method arrives wrapped in InvocationTargetException.
	 */
	public Object dymInvoke(String className,String strMethod,Class[] classes,Object[] paras) throws Exception{
		 Class mainClass = Class.forName(className);
		 Object mainObj = mainClass.newInstance();
		 Method method = mainClass.getMethod(strMethod,classes);
		 return method.invoke(mainObj,paras);
	}
	
	public void finalize(){
		 buffer = null;
	}
	/**
	 * Prints each column name of table test, then the column count, and closes the transaction.
	 */
	public static void main2(String[] args) throws Exception{
		DBTransaction tran = new DBTransaction(false);
        Statement stmt = tran.getStatement();
        ResultSet rs = stmt.executeQuery("select * from test");
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        for (int i = 0; i < colCount; i++) {
			Debug.prtOut(rsmd.getColumnName(i+1));
		}
        Debug.prtOut(colCount);
        tran.close();
	}
	/**
	 * Calls HEX2bytes directly and then through dymInvoke so the two printed results can be
	 * compared.
	 */
	public static void test2(String[] args) throws Exception{
		DelPublic pub = new DelPublic();
		String className = "org.solletra.DelPublic";
		String methodName ="HEX2bytes";
		Class[] paras ={String.class};
		java.lang.Object[] values = {"12334567"};
		byte[] bytes = pub.HEX2bytes("12334567");
		Debug.prtOut("实际调用："+new String(bytes));
		Object o = pub.dymInvoke(className,methodName,paras,values);
		Debug.prtOut("动态调用："+new String((byte[])o));
		
	}
	/**
	 * Prints the output of both conversion helpers for sample inputs.
	 */
	public static void main(String[] args) throws Exception{
		Debug.prtOut(conver2ValidSql("你好>"));
		Debug.prtOut(conver2Valid("a>a"));
	}
}

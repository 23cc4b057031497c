/*
 * Gives one object that reads, inserts, updates, deletes and counts rows of a single named table
 * without table-specific code. Column names are learned at run time from the metadata of a one-row
 * query and cached in lowercase in fieldsmap, where the value "1" marks key columns. insert,
 * update and delete build parameterised SQL from the Uvo fields that match those columns, and
 * strip the other fields from the Uvo. The find methods build WHERE clauses with literal values
 * chosen by column type, and return rows as Uvo objects keyed by lowercase column name. getSql
 * picks per-database paging SQL and date templates from Config.dataBase, and every statement runs
 * through getTransaction(), whose statement is closed in each finally block.
 */
package org.obvevo;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.db.DBTransaction;
import org.sydetix.AppException;
import org.util.Config;
import org.util.Debug;
import org.vo.Uvo;

/**
 * <p>Description: 万能虚拟库,从数据库自动读出所有表信息，可以插入，修改，删除和查询数据，入参和出参为Uvo，类似于DataSet</p>
 * <p>设置这个类，有利于减少数据库和程序开发的工作</p>
 * <p> 适用的数据库有:DB2,INFORMIX,ORACLE,MYSQL,SQLSERVER,</p>
 */

public class DaoUniversal extends DAOParent {
	/**
	 * Set by getSql from Config.dataBase on every call, and set to INFORMIX when that value is
	 * null. It decides which paging SQL and date templates are built.
	 */
	private String dbtype; //数据库类型
	private String table; //表名
	/**
	 * These SQL strings are rebuilt by getSql for the current table, PK and paging window, so they
	 * only hold right after a getSql call.
	 */
	private String sqlCount; //查询总数SQL
	private String sqlSelect; //查询数据SQL
	private String sqlSelectOne; //查询一行数据SQL
	private String sqlSelectPk; //查询主键
	/**
	 * Templates in which getWhere replaces "#" with the quoted value; for example DB2's "DATE(#)"
	 * becomes DATE('v'). Only getSql sets them.
	 */
	private String dateFun; //日期类型字段值的处理方式
	private String timeFun; //时间类型字段值的处理方式
	private String dtFun; //日期时间类型字段值的处理方式
	/**
	 * Keys are lowercase column names; the value is "1" for a key column and "" for any other. An
	 * empty map means the columns are not loaded yet, so hasField and setPK call getColumns on
	 * first use, and again after initing replaces the map.
	 */
	private HashMap fieldsmap; //表的所有字段列表信息，该MAP如果为空，则在第一次使用时读取
	private final String DB2 = "DB2";
	private final String INFORMIX = "INFORMIX";
	private final String ORACLE = "ORACLE";
	private final String MYSQL = "MYSQL";
	private final String SQLSERVER = "SQLSERVER";
	/**
	 * Used as the ORDER BY column in the paging SQL, as the lookup key in
	 * findByPrimaryKey(Object), and as the key read back in the INFORMIX two-step query of
	 * findByTab.
	 */
	private String PK; //主键字段
	/**
	 * Defaults for the find overloads that take no paging arguments: start 0 skips no rows, and at
	 * most 5000 rows are returned.
	 */
	private final int DEFAULTSTART = 0; //缺省起始行
	private final int DEFAULTCOUNT = 5000; //缺省查询行数
	/**
	 * 构造函数,生成指定表的虚拟DAO对象
	 * @param table	字符型 表名
	 * @throws AppException
	 */
	public DaoUniversal(String table) throws AppException {
		// initing must run first because every later lookup reads fieldsmap; the table name is
		// only stored here and the database is not touched.
		initing(); //初始化属性
		this.table = table;
	}
	/**
	 * 构造函数,生成指定表和主键的虚拟DAO对象
	 * @param table 字符型 表名
	 * @param PK 字符型 主键字段
	 * @throws AppException
	 */
	public DaoUniversal(String table, String PK) throws AppException {
		initing();
		this.table = table;
		// setPK loads the column list at once, so this constructor queries the database through
		// whatever getTransaction() returns at this point. It throws AppException when the name is
		// not a column of the table.
		setPK(PK);
	}
	/**
	 * 构造函数,生成未知表的虚拟DAO对象
	 */
	public DaoUniversal() {
		initing();
		this.table = null;
	}
	/**
	 * 清空所有属性设置，等待重新设置
	 */
	public void clear() {
		// Only PK, table and the column cache are reset; dbtype and the SQL strings keep their
		// values until the next getSql call rebuilds them.
		PK = null;
		table = null;
		initing();
	}
	/**
	 * 重新设置主键字段
	 * @param name	字符型 主键字段
	 * @throws AppException
	 */
	public void setPK(String name) throws AppException {
		// If the column list cannot be read, the error is only printed and the map stays empty.
		// The containsKey check below then fails, so the caller sees the missing-field
		// AppException instead of the read error.
		if (fieldsmap.size() < 1) { //如果还没有读取表的字段信息，则读取
			try {
				getColumns();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The lookup uses the name exactly as given, while the cached keys are lowercase, so the
		// key name must be passed in lowercase: "id" matches but "ID" does not.
		if (fieldsmap.containsKey(name)) {
			fieldsmap.remove(name);
			fieldsmap.put(name, "1");
			this.PK = name;
        }
        else {
            Debug.prtOut(table + "中没有" + name + "字段！");
            throw new AppException(table + "中没有" + name + "字段！");
        }
	}
	/**
	 * 重新设置主键字段
	 * @param name 字符型数组 主键字段
	 */
	public void setPK(String[] name) {
		// Marks each listed name that is a column as a key field and silently skips the rest; with
		// several keys, update puts all of them in its WHERE clause. Example: {"a","x","b"} on a
		// table without column x marks a and b and sets PK to "a". If no name matches, PK keeps
		// its old value.
		int i = 0;
		String pk = null;
		if (fieldsmap.size() < 1) { //如果还没有读取表的字段信息，则读取
			try {
				getColumns();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		for (i = 0; i < name.length; i++) {
			if (fieldsmap.containsKey(name[i])) {
				fieldsmap.remove(name[i]);
				fieldsmap.put(name[i], "1");
				if (pk == null) pk = name[i];
			}
		}
		if (pk != null) this.PK = pk; //按第一个主键字段排序
	}
	/**
	 * 重新设置操作的表名
	 * @param table String型 表名
	 */
	public void setTable(String table) {
		// Setting the same table again keeps the cached columns and PK. A different name, or the
		// first assignment, drops both, so the next hasField reloads the columns for the new
		// table.
		if (this.table == null || !this.table.equals(table)) { //换表时清掉原表的字段和主键
			PK = null;
			initing();
		}
		this.table = table;
	}
	/**
	 * 更新数据执行SQL
	 * @param sql String 要执行的更新的SQL
	 * @return boolean 更新是否成功(执行结果不为-1)
	 * @exception AppException 原因:更新信息异常
	 */
	public boolean update(String sql) throws AppException {
        // Runs raw SQL through the transaction. Any row count other than -1 returns true, so an
        // update that touches 0 rows still reports success; errors become AppException code 29.
        int how=0;
        try {
           how=getTransaction().executeUpdate(sql);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new AppException(29,ex);
        }finally{
            getTransaction().closeStmt();
        }
		if (how != -1) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 更新数据
	 * @param uvo Uvo 更新后的信息数据包
	 * @return boolean 更新是否成功(更新行数大于0)
	 * @exception AppException 原因:更新信息异常
	 */
	public boolean update(Uvo uvo) throws AppException {
		// Null-valued fields are dropped first so they are neither bound nor counted as
		// conditions. This step, and the removal of unknown fields below, both change the caller's
		// Uvo.
		if(uvo!=null) uvo.removeNulls();
        String sqlUpdate = "UPDATE " + table;
        String sqlSet = " SET ";
        String sqlWhere = " ";
        ArrayList arrFields = new ArrayList();
        int pos = 0;
        String key = null;
        Object value = null;
        Iterator itr = uvo.fields().iterator();
        ArrayList noused = new ArrayList();
        boolean hasValues = false; //是否有数据，如果没有，则不执行
        boolean hasWhere = false; //是否有WHERE(关键字)
        String fd;
        // The first loop stops at the first non-key column, so only later SET items get a ", "
        // prefix; key columns met before it already go into WHERE. Trace for fields id (key),
        // name, age: id gives "where id=?" and arrFields [id]; name gives "name=?" and [name, id];
        // the second loop adds ", age=?" and [name, age, id]. The result is UPDATE t SET name=?,
        // age=? where id=?.
        while (itr.hasNext()) {
            fd = (String) itr.next();
            if (hasField(fd)) { //判断是否有该字段
                if (isKeyField(fd)) { //如果是关键字段(PK)则放入WHERE
					if (hasWhere) {
						sqlWhere += (" and " + fd + "=?");
					}
					else {
						sqlWhere += ("where " + fd + "=?");
						hasWhere = true;
					}
					arrFields.add(fd);
					continue;
				}
                else {
                    //如果不是关键字段(PK)则放入SET
                    //如果有第一个字段(不是关键字段PK),则没有", "
                    sqlSet += (fd + "=?");
                    // Inserting at pos keeps all SET columns, in order, ahead of the key columns
                    // appended at the end, so the parameter order is SET first, then WHERE.
                    arrFields.add(pos++, fd); //非KEY字段依次放在关键字段之前
                    hasValues = true;
					break;
				}
			}
			else {
				noused.add(fd); //记录没有用的字段
			}
        }
        //处理前后不同(前面是判断第一个是不是关键字,后面是判断其它字段)
        while (itr.hasNext()) {
            fd = (String) itr.next();
            if (hasField(fd)) { //判断是否有该字段
				if (isKeyField(fd)) { //如果是关键字段(PK)则放入WHERE
					if (hasWhere) {
						sqlWhere += (" and " + fd + "=?");
					}
					else {
						sqlWhere += ("where " + fd + "=?");
						hasWhere = true;
					}
					arrFields.add(fd);
				}
				else {
                    //如果有非关键字段(PK)存在,则放入,与第一个字段的处理不同
                    sqlSet += (", " + fd + "=?"); //如果有非第一个字段(不是关键字段PK),则有", "
					arrFields.add(pos++, fd);
				}
			}
			else {
				noused.add(fd); //记录没有用的字段
			}
        }
        // Fields that are not table columns are removed from the caller's Uvo after the scan
        // rather than during it, so the iterator over uvo.fields() is left alone.
        itr = noused.iterator();
        //把不用字段删除掉
		while (itr.hasNext()) {
			String name = (String) itr.next();
			uvo.remove(name);
        }
		//如果没有数据或没有主键条件，则不执行
		if (!hasValues || !hasWhere) {
			return false;
		}
		//组装SQL
        String sql = sqlUpdate + sqlSet + sqlWhere;
		
        PreparedStatement ps = null;
		ResultSet rs = null;
		pos = 1;
		int count = -1;
		try {
			ps = getTransaction().getPreparedStatement(sql);
			//通过表的字段名来设置SQL条件,减少操作导致的错误
            itr = arrFields.iterator();
            while (itr.hasNext()) {
                key = (String) itr.next();
                value = uvo.get(key);
                setParam(ps, pos++, value); //把参数放入PreparedStatement中
            }
            // Returns true only when at least one row changed. SQL errors carry code 5 with the
            // table and SQL text; other errors carry code 6.
            count = ps.executeUpdate();
		}
        catch (SQLException ex) {
            ex.printStackTrace();
            throw new AppException(5,
                                   "UniversalDAO::update()插入表[" +
                                   table + "], SQL[" +
                                   sql + "]", ex);
        }
		catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(6, ex);
		}
		finally {
            getTransaction().closeStmt();
			ps = null;
		}
		if (count > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * 插入数据执行SQL
	 * @param sql String  要执行插入的SQL
	 * @return boolean 插入是否成功(执行结果不为-1)
	 * @exception AppException 原因:插入信息异常
	 */
	public boolean insert(String sql) throws AppException {
        // Same contract as update(String): any result other than -1 counts as success, and errors
        // become code 30.
        int how=0;
        try{
            how=getTransaction().executeUpdate(sql);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new AppException(30,ex);
        }finally{
            getTransaction().closeStmt();
        }
		if (how != -1) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * 插入数据
	 * @param uvo Uvo 插入的信息数据包
	 * @return boolean 插入是否成功(插入行数大于0)
	 * @exception AppException 原因:插入信息异常
	 */
	public boolean insert(Uvo uvo) throws AppException {
		// Builds INSERT INTO t (c1,c2) VALUES ( ?, ?) from the Uvo fields that are table columns.
		// For example, fields name, junk, age give the columns (name,age), and junk is removed
		// from the Uvo after binding.
		if(uvo!=null) uvo.removeNulls();
		String sqlInsert = "INSERT INTO " + table + " (";
		String sqlValues = " VALUES ( ";
		String key;
		Object value;
		Iterator itr = uvo.fields().iterator();
		boolean hasValues = false; //是否有数据，如果没有，则不执行
		while (itr.hasNext()) {
			key = (String) itr.next();
			if (hasField(key)) {
				sqlInsert += key;
				sqlValues += "?";
				hasValues = true;
				break;
			}
		}
		//处理前后不同(前面是判断是第一个字段,后面是判断其它字段)
		while (itr.hasNext()) {
			key = (String) itr.next();
			if (hasField(key)) {
				sqlInsert += ("," + key);
				sqlValues += ", ?";
			}
		}
		//如果没有数据，则不执行
		if (!hasValues) {
			// A Uvo with no field matching a column is rejected with code 7 instead of sending an
			// empty column list.
			throw new AppException(7);
		}
		sqlInsert += ")";
		sqlValues += ")";
		String sql = sqlInsert + sqlValues;
		PreparedStatement ps = null;
		int pos = 1;
		int count = -1;
		try {
			ps = getTransaction().getPreparedStatement(sql);
			//通过表的字段名来设置SQL条件,减少操作导致的错误
			List noused = new ArrayList();
			// Binding walks uvo.fields() again and skips the same unknown fields, so it relies on
			// fields() returning the same order as the loops that built the SQL.
			itr = uvo.fields().iterator(); //重新设置
			while (itr.hasNext()) {
				key = (String) itr.next();
				if (!hasField(key)) {
					noused.add(key);
					continue;
				}
				value = uvo.get(key);
				setParam(ps, pos++, value); //把参数放入PreparedStatement中
			}
			//把不用字段删除掉
			Iterator it = noused.iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				uvo.remove(name);
			}

			count = ps.executeUpdate();
		}
        catch (SQLException ex) {
            ex.printStackTrace();
            throw new AppException(5,
                                   "UniversalDAO::insert()插入表[" +
                                   table + "], SQL[" +
                                   sql + "]", ex);
        }
		catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(15, ex);
		}
		finally {
            getTransaction().closeStmt();
			ps = null;
		}
		if (count > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * 根据条件sql查询数据表的总记录数
	 * @param sql String 需查询的sql
	 * @return int 返回表的记录数
	 * @exception AppException 原因:查询表的记录数异常
	 */
	public int getAllCount(String sql) throws AppException {
		// Runs SQL supplied by the caller and returns the first column of its first row as an int,
		// so that SQL must select the count first. SQL errors carry code 8 with the table and SQL
		// text; other errors carry code 14.
		PreparedStatement ps = null;
		ResultSet rs = null;
        try{
            ps = getTransaction().getPreparedStatement(sql);
            rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }catch (SQLException ex) {
            ex.printStackTrace();
            throw new AppException(8,
                                   "UniversalDAO::getAllCount(String)查询表[" +
                                   table + "], SQL[" +
                                   sql + "]", ex);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new AppException(14,ex);
        }finally{
            // Closing ps and rs is wrapped in a catch-all, so when either was never obtained and
            // is still null, the close does not hide the original exception.
            getTransaction().closeStmt();
            try {
                ps.close();
                ps = null;
                rs.close();
                rs = null;
            }
            catch (Exception ex1) {}
        }
	}
	/**
	 * 根据Uvo的条件查询数据表的总记录数
	 * @param uvo Uvo 查询的条件
	 * @return int 返回查询的记录数
	 */
	public int getAllCount(Uvo uvo) throws AppException {
		//组装SQL
		String sqlSelect = "SELECT count(*) FROM " + table;
		String sqlWhere = "";
		String key = null;
		Object value = null;
		String fd = null;
		if (uvo != null) {
			// After null values are dropped, fields that are not table columns are removed from
			// the caller's Uvo, so the WHERE clause and the bound parameters cover the same
			// fields.
			uvo.removeNulls();
			Iterator names = uvo.fields().iterator();
			while (names.hasNext()) { //把不用字段删除掉
				fd = (String) names.next();
				if (!hasField(fd)) uvo.remove(fd);
			}
		}
		// A null Uvo gives an empty iterator, which leaves the query as a plain count of the whole
		// table.
		Iterator itr = uvo == null ? new ArrayList().iterator() : uvo.fields().iterator();
		if (itr.hasNext()) {
			String sqlWhere1=" WHERE ";
			// Appends "field=? and " for every field except the last, which closes the clause;
			// fields a and b give " WHERE a=? and b=? ".
			while (true) {
				fd = (String) itr.next();
				if (itr.hasNext()) {
					sqlWhere1 += (fd + "=? and ");
				}
				else {
					//最后一个字段处理
					sqlWhere1 += (fd + "=? ");
					sqlWhere=sqlWhere1;
					break;
				}
			}
		}
		String sql = sqlSelect + sqlWhere;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int pos = 1;
        try{
            ps = getTransaction().getPreparedStatement(sql);
            if (uvo != null) {
                itr = uvo.fields().iterator();
                while (itr.hasNext()) {
                    key = (String) itr.next();
                    value = uvo.get(key);
                    setParam(ps, pos++, value); //把参数放入PreparedStatement中
                }
            }
            rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }catch (SQLException ex) {
            ex.printStackTrace();
            throw new AppException(9,
                                   "UniversalDAO::getAllCount(Uvo)查询表[" +
                                   table + "], SQL[" +
                                   sql + "]", ex);
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new AppException(13, ex);
        }finally {
            getTransaction().closeStmt();
            try {
                ps.close();
                ps = null;
                rs.close();
                rs = null;
            }
            catch (Exception ex1) {}
		}
	}
	/**
	 * 查询数据表的总记录数
	 * @return int 返回查询的记录数
	 * @exception AppException 原因:查询总数异常
	 */
	public int getAllCount() throws AppException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		// getSql is called only to refresh sqlCount for the current table; the start and row count
		// do not affect the count query.
		getSql(DEFAULTSTART, 1); //获取查询SQL
		try {
			ps = getTransaction().getPreparedStatement(sqlCount);
			rs = ps.executeQuery();
			// A missing row gives code 10, SQL errors give code 11, and other failures give code
			// 12.
			if (rs.next()) {
				return rs.getInt(1);
			}
			else {
				throw new AppException(10,
									   null);
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			throw new AppException(11,null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(12, ex);
		}
		finally {
            getTransaction().closeStmt();
			try {
				ps.close();
				ps = null;
				rs.close();
				rs = null;
			}
			catch (Exception ex1) {}
		}
	}
	/**
	 * 根据主键的值来查询表信息(只返回一行信息)
	 * @param pk Object 主键的值(没有指定主键时,会发生错误)
	 * @return Uvo 如果有信息,返回一行信息, 如果没有记录,则返回NULL
	 * @exception AppException 原因:通过主键查询数据异常
	 */
	public Uvo findByPrimaryKey(Object pk) throws AppException {
		// Wraps the value in a Uvo under PK, so PK must already be set through a constructor or
		// setPK.
		Uvo uvo = new Uvo();
		uvo.set(PK, pk);
		return findByPrimaryKey(uvo);
	}
	/**
	 * 根据条件查询表信息(只返回一行信息)
	 * @param pValueObject Uvo 查询条件的数据包
	 * @return Uvo 如果有信息,返回一行信息, 如果没有记录,则返回NULL
	 * @exception AppException 原因:通过主键查询数据异常
	 */
	public Uvo findByPrimaryKey(Uvo pValueObject) throws AppException {
		// find turns every Uvo field that is a column into an equality condition, so any mix of
		// columns works here, not only the key. More than one match raises code 16; no match
		// returns null.
		Collection coll = find(pValueObject);
		int count = coll.size();
		if (count > 1) {
			throw new AppException(16);
		}
		else if (count == 1) {
			Iterator itr = coll.iterator();
			return (Uvo) itr.next();
		}
		else {
			return null;
		}
	}
	/**
	 * 根据条件执行删除数据SQL
	 * @param sql String 删除数据的SQL
	 * @return boolean 删除是否成功(删除行数大于0)
	 * @exception AppException 原因:删除信息异常
	 */
	public boolean delete(String sql) throws AppException {
		// Unlike update(String) and insert(String), success here needs at least one affected row;
		// errors become code 29.
		try{
            return getTransaction().executeUpdate(sql) > 0;
        }catch(Exception ex){
            ex.printStackTrace();
            throw new AppException(29,ex);
        }finally{
            getTransaction().closeStmt();
        }
	}
	/**
	 * 根据条件删除数据
	 * @param uvo Uvo 删除的数据条件
	 * @return boolean 删除是否成功(删除行数大于0)
	 * @exception AppException 原因:删除信息异常
	 */
	public boolean delete(Uvo uvo) throws AppException {
		// Every Uvo field that is a table column becomes an equality joined by " and "; fields id
		// and name give DELETE FROM t WHERE id=? and name=?. Unknown fields are skipped, but
		// unlike in insert and update they stay in the Uvo.
		if(uvo!=null) uvo.removeNulls();

		String sqlDelete="DELETE FROM "+table;
		String sqlWhere=" WHERE ";
		String key = null;
		Object value = null;
		Iterator itr = uvo.fields().iterator();
		boolean hasValues = false; //是否有数据，如果没有，则不执行
		while(itr.hasNext()){
			key=(String)itr.next();
			if(hasField(key)){
				sqlWhere+=key+"=?";
				hasValues=true;
				break;
			}
		}
		while(itr.hasNext()){
			key=(String)itr.next();
			if(hasField(key)){
				sqlWhere+=(" and "+key+"=?");
				hasValues=true;
			}
		}
		// With no usable condition the call fails with code 18, so a delete never runs without a
		// WHERE clause.
		if(!hasValues)
			throw new AppException(18);
		//组装SQL
        String sql = sqlDelete + sqlWhere;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList arrFields= new ArrayList();
        int pos = 1;
        int count = -1;
		try {
			ps = getTransaction().getPreparedStatement(sql);
			//通过表的字段名来设置SQL条件,减少操作导致的错误
			itr=uvo.fields().iterator();
			// Binding skips unknown fields just as the SQL loops did, so the parameter numbers
			// line up with the placeholders. SQL errors give code 19; other errors give code 12.
			while(itr.hasNext()){
				key=(String)itr.next();
				if(hasField(key)){
					value=uvo.get(key);
					setParam(ps,pos++,value); //把参数放入PreparedStatement中
				}
			}
			count = ps.executeUpdate();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
            throw new AppException(19,
                                   "UniversalDAO::delete()查询表[" +
                                   table + "], SQL[" +
                                   sql + "]", ex);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(12, ex);
		}
		finally {
			getTransaction().closeStmt();
			try {
				ps.close();
				ps = null;
				rs.close();
				rs = null;
			}
			catch (Exception ex1) {}
		}
		if (count > 0) {
			return true;
		}
		else {
			return false;
		}

	}
	/**
	 * 根据条件查询表信息
	 * @param uvo Uvo 查询条件的数据包
	 * @return Collection 查询结果的集合列表
	 */
	public Collection find(Uvo uvo) throws AppException {
		return find(uvo, DEFAULTSTART, DEFAULTCOUNT);
	}
	/**
	 * 根据条件查询表信息
	 * @param uvo Uvo 查询条件的数据包
	 * @param start         开始查询的行数
	 * @param count         查询的行数
	 * @return Collection 查询结果的集合列表
	 */
	public Collection find(Uvo uvo, int start, int count) throws AppException {
		//把数据库中的信息都读出来
		check();
		// "where 1=1" lets getWhere begin every condition with " and ", whether or not any
		// conditions follow.
		String where = "select * from " + table + " where 1=1 ";
		String en, type, value;
		// The conditions follow the table's columns, read by a fresh one-row query on each call.
		// This also runs getSql, which sets the date and time templates that getWhere needs.
		Collection coll = getColumnsInfo();
		if (uvo != null) {
			Iterator it = coll.iterator();
			while (it.hasNext()) {
				Uvo map = (Uvo) it.next();
				en = map.getString("enname");
				type = map.getString("type1");
				// String.valueOf turns a missing or null value into the text "null", so it is the
				// check below that skips absent fields; a string value that is literally "null" is
				// skipped as well.
				value = String.valueOf(uvo.get(en));
				if (value != null && !value.trim().equalsIgnoreCase("null")) {
					where += getWhere(en, type, value);
				}
			}
		}
		// Paging is applied by find(String, start, count) while it reads the rows, not inside the
		// SQL.
		return find(where, start, count);
	}
	/**
	 * 根据条件查询表信息
	 * @param maps Map 查询条件(字段名和字段值)
	 * @return Collection 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection find(Map maps) throws AppException {
		return find(maps, DEFAULTSTART, DEFAULTCOUNT);
	}
	/**
	 * 根据条件查询表信息
	 * @param maps Map 查询条件(字段名和字段值)
	 * @param start         开始查询的行数
	 * @param count         查询的行数
	 * @return Collection 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection find(Map maps, int start, int count) throws AppException {
		//把数据库中的信息都读出来
		check();
		// Same as the Uvo form, but the values come from a plain Map by column name. There is no
		// null check here, so maps must not be null.
		String where = "select * from " + table + " where 1=1 ";
		String en, type, value;
		Collection coll = getColumnsInfo();
		Iterator it = coll.iterator();
		while (it.hasNext()) {
			Uvo map = (Uvo) it.next();
			en = map.getString("enname");
			type = map.getString("type1");
			value = String.valueOf(maps.get(en));
			if (value != null && !value.trim().equalsIgnoreCase("null")) {
				where += getWhere(en, type, value);
			}
		}
		return find(where, start, count);
	}
	/**
	 * 根据不同的字段类型,生成条件语句
	 * @param en    字段英文名
	 * @param type String 字段类型(UniversalDAO类定义)
	 * @param value String 字段值
	 * @return String 返回条件语句
	 */
	private String getWhere(String en, String type, String value) {
		// Builds one " and column=value" condition with the value embedded as a literal; its form
		// depends on the type code from getType.
		String where = "";
		// Doubling single quotes stops a quote inside the value from ending the literal, so it's
		// becomes 'it''s'.
		String quoted = value.replace("'", "''"); //转义单引号
		// For integer, real and decimal columns, a value that parses as a number is written bare
		// after trimming, so " 12 " gives "and qty=12"; anything else is quoted as text. Time,
		// date and timestamp columns wrap the quoted value in the database's template. Character
		// columns and unknown types are always quoted.
		if (type.equals("12") || type.equals("13") || type.equals("14")) { //数字类处理方式
			if (isNumeric(value)) {
				where += (" and " + en + "=" + value.trim());
			}
			else {
				where += (" and " + en + "='" + quoted + "'");
			}
		}
		else if (type.equals("15")) { //时间类处理方式
			where += (" and " + en + "=" +
					  timeFun.replaceAll("#", "'" + quoted + "'"));
		}
		else if (type.equals("16")) { //日期类处理方式
			where += (" and " + en + "=" +
					  dateFun.replaceAll("#", "'" + quoted + "'"));
		}
		else if (type.equals("17")) { //日期时间类处理方式
			where += (" and " + en + "=" + dtFun.replaceAll("#", "'" + quoted + "'"));
		}
		else if (type.equals("10") || type.equals("11")) {
			where += (" and " + en + "='" + quoted + "'");
		}
		//未定的处理方式
		else {
			where += (" and " + en + "='" + quoted + "'");
		}
		return where;
	}
	/**
	 * 判断字段值是否为数字
	 * @param value String 字段值
	 * @return boolean
	 */
	private boolean isNumeric(String value) {
		// Any string that BigDecimal accepts after trimming counts as numeric, including "-3.5"
		// and "1E3".
		try {
			new BigDecimal(value.trim());
			return true;
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}
	/**
	 * 查询指定的表信息
	 * @param tab 字符型 要查询的表名称
	 * @return Collection 查询结果的集合列表
	 * @exception AppException 原因:查询数据异常
	 */
	public Collection findByTab(String tab) throws AppException {
		return findByTab(tab, DEFAULTSTART, DEFAULTCOUNT);
	}
	/**
	 * 查询指定的表信息
	 * @param tab 字符型 要查询的表名称
	 * @param start 起始行号
	 * @param count 取的行数
	 * @return Collection 查询结果的集合列表
	 * @exception AppException 原因:查询数据异常
	 */
	public Collection findByTab(String tab, int start, int count) throws
			AppException {
		// setTable clears the column cache and PK when the name changes; getSql then rebuilds the
		// paged SELECT for this table and window.
		setTable(tab); //设置新的表名称
		getSql(start, count); //重新生成SQL
		if (dbtype.equalsIgnoreCase(INFORMIX)) { //根据不同的数据库生成不同的SQL
			//查询主键
			String pks = "'-1'";
			// INFORMIX pages in two steps. The key values of the first start+count rows are read,
			// with find skipping start-1 of them, and then the full rows are selected with an IN
			// list.
			Collection coll = find(sqlSelectPk, start, count);
			Iterator it = coll.iterator();
			while (it.hasNext()) {
				Uvo map = (Uvo) it.next();
				// Keys are read by PK from rows keyed in lowercase, and each one is quoted. The
				// leading '-1' keeps the IN list non-empty when no keys come back; keys 7 and 8
				// give in('-1','7','8').
				pks += (",'" + map.getString(PK) + "'");
			}
			sqlSelect = sqlSelect.replaceAll("#", pks);
			return find1(sqlSelect); //查询指定的表信息
		}
		else {
			// Other databases page inside sqlSelect, so find1 returns every row it produces, with
			// no limit applied in Java.
			return find1(sqlSelect); //查询指定的表信息
		}
	}
	/**
	 * 根据SQL查询表信息
	 * @param sql String 查询的SQL
	 * @return Collection 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection find(String sql) throws AppException {
		return find(sql, DEFAULTSTART, DEFAULTCOUNT);
	}
	/**
	 * 根据条件查询表信息,对于只返回一行记录的查询,建议使用此类方法.
	 * @param sql String 查询条件的SQL
	 * @return Uvo  查询的第一行信息(包含字段名小写和字段值对象),没有记录时返回NULL
	 * @exception AppException 原因:查询信息异常
	 */
	public Uvo findByPrimarySql(String sql) throws AppException {
		// Returns only the first row, keyed by lowercase column name, or null when the query
		// returns no rows; any further rows are ignored.
		Uvo map = null;
		ResultSet rs = null;
		try {
			rs = getTransaction().executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			if (rs.next()) {
				map = new Uvo();
				for (int i = 0; i < columnCount; i++) {
					// Values are fetched by column name; under JDBC, a repeated name returns the
					// first column with that name.
					String columnName = rsmd.getColumnName(i + 1);
					if (columnName != null) {
						map.set(columnName.toLowerCase(),
								rs.getObject(columnName));
					}
				}
			}
		}
		catch (SQLException se) {
			se.printStackTrace();
			throw new AppException(se);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		finally {
			try {
				getTransaction().closeStmt();
				try {
					rs.close();
					rs = null;
				}
				catch (Exception ignored) {}
			}
			catch (Exception ignored1) {}
		}
		return map;
	}
	/**
	 * 查询表信息
	 * @param sql 查询的sql语句
	 * @return 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection findByNone(String sql) throws AppException {
		// The findByNone overloads pass their arguments unchanged to the matching find methods.
		return find(sql, DEFAULTSTART, DEFAULTCOUNT);
	}
	/**
	 * 根据条件查询表信息
	 * @param uvo 查询条件的数据包
	 * @param start 开始查询的行数
	 * @param count 查询的行数
	 * @return 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection findByNone(Uvo uvo, int start, int count) throws
			AppException {
		return find(uvo, start, count);
	}
	/**
	 * 根据条件查询表信息
	 * @param uvo 查询条件的数据包
	 * @return 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection findByNone(Uvo uvo) throws AppException {
		return find(uvo, DEFAULTSTART, DEFAULTCOUNT);
	}
	/**
	 * 查询表信息
	 * @param sql 查询的sql语句
	 * @param start         开始查询的行数
	 * @param count         查询的行数
	 * @return 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection findByNone(String sql, int start, int count) throws
			AppException {
		return find(sql, start, count);
	}
	/**
	 * 查询表信息
	 * @param sql 查询的sql语句
	 * @return 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	private Collection find1(String sql) throws AppException {
		// Reads every row with no start or count. All failures are reported as code 21, without
		// the cause attached.
		ResultSet rs = null;
		try {
			rs = getTransaction().executeQuery(sql);
			return getFieldsValues(rs);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(21);
		}
		finally {
			try {
				getTransaction().closeStmt();
				try {
					rs.close();
					rs = null;
				}
				catch (Exception ignored1) {}
			}
			catch (Exception ignored2) {}
		}
	}
	/**
	 * 根据条件查询表信息
	 * @param sql 查询的sql语句
	 * @param start         开始查询的行数
	 * @param count         查询的行数
	 * @return 查询结果的集合列表
	 * @exception AppException 原因:查询信息异常
	 */
	public Collection find(String sql, int start, int count) throws
			AppException {
		ResultSet rs = null;
		try {
			rs = getTransaction().executeQuery(sql);
			// absolute(start - 1) puts the cursor on the row before the wanted one, so the next
			// rs.next() lands on row start; start 0 and start 1 both begin at the first row.
			// Example: start 11 with count 10 reads rows 11 to 20. JDBC needs a scrollable
			// ResultSet for absolute; otherwise it throws SQLException, which is reported as code
			// 20.
			if (start > 1) {
				rs.absolute(start - 1);
			}
			return getFieldsValues(rs, count);
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			throw new AppException(20, sql,
								   ex);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(21, sql, e);
		}
		finally {
			try {
				getTransaction().closeStmt();
				try {
					rs.close();
					rs = null;
				}
				catch (Exception ignored1) {}
			}
			catch (Exception ignored2) {}
		}
	}
	/**
	 * 返回当前操作的表名
	 * @return String 返回当前操作的表名
	 */
	public String getTable() {
		return table;
	}
	/**
	 * 检查必许的属性表名是否已设置
	 * @exception AppException 原因:表名未定义
	 */
	private void check() throws AppException {
		// Called before any SQL that depends on the table is built; a missing table name fails
		// with code 22.
		if (getTable() == null) {
			throw new AppException(22);
		}
	}
	/**
	 * 对象初始化
	 */
	private void initing() {
		this.fieldsmap = new HashMap();
	}
	/**
	 * 取得SQL
	 * @param start 起始行号
	 * @param count 查询的行数
	 * @exception AppException 原因:表名未定义
	 */
	private void getSql(int start, int count) throws AppException {
		// The database type is read again on every call, so a change to Config.dataBase applies
		// from the next statement built.
		try {
			dbtype = Config.dataBase; //在这里是获取数据库类型
		}
		catch (Exception ex) {
		}
		if (dbtype == null) {
			dbtype = INFORMIX;
		}
		check();
		if (table != null) {
			sqlCount = "select count(*) from " + table;
			sqlSelectPk = null;
			if (dbtype.equalsIgnoreCase(DB2)) {
				// DB2 numbers the rows by PK and keeps those with rn BETWEEN start AND
				// start+count; start 0 with count 10 gives BETWEEN 0 AND 10.
				sqlSelect = "SELECT * FROM (SELECT " + table + ".*, rownumber() " +
							"over(ORDER BY " + PK + " ASC) AS rn  FROM " +
							table + ") AS a1 " +
							"WHERE a1.rn BETWEEN " + start + " AND " +
							(start + count);
				// sqlSelectOne is used only for the metadata of its result when column names are
				// read, so its row limit has no effect on them.
				sqlSelectOne =
						"SELECT * FROM (SELECT " + table + ".*, rownumber() " +
						"over(ORDER BY " + PK + " ASC) AS rn  FROM " +
						table + ") AS a1 " +
						"WHERE a1.rn BETWEEN 1 AND 2 ";
				dateFun = "DATE(#)";
				timeFun = "TIME(#)";
				dtFun = "TIMESTAMP(#)";
			}
			else if (dbtype.equalsIgnoreCase(INFORMIX)) {
				// The IN(#) placeholder is filled in by findByTab, which replaces "#" with the
				// quoted key list read through sqlSelectPk.
				sqlSelectPk = "select first " + (start + count) + " " + PK +
							  " from " + table;
				sqlSelect = "select * from " + table + " where " + PK +
							" in(#)";
				sqlSelectOne = "select first 1 * from " + table;
				dateFun = "DATE(#)";
				timeFun = "#";
				dtFun = "TIMESTAMP(#)";
			}
			else if (dbtype.equalsIgnoreCase(ORACLE)) {
				// Oracle sorts by PK in an inner query and then filters on the ROWNUM alias _rn
				// using start and start+count.
				sqlSelect = "select * from (select *, rownum as _rn from (Select * from " +
							table + " order by " + PK + " asc) temptbl " +
							"where rownum <" + (start + count) +
							") where  _rn >=" +
							start;
				sqlSelectOne = "select * from (select *, rownum as _rn from (Select * from " +
							   table + " order by " + PK + " asc) temptbl " +
							   "where rownum <2) where  _rn >=1";
				dateFun = "TO_DATE('#', 'YYYY-MM-DD')";
				timeFun = "TO_DATE('#','HH24:MI:SS')";
				dtFun = "TO_DATE('#','YYYY-MM-DD HH24:MI:SS')";
			}
			else if (dbtype.equalsIgnoreCase(MYSQL)) {
				// MySQL's LIMIT takes the offset first and the row count second; start 0 with
				// count 5000 gives LIMIT 0, 5000.
				sqlSelect = "select * from " + table + " LIMIT " + start +
							", " + count;
				sqlSelectOne = "select * from " + table + " LIMIT 1,2";
				dateFun = "#";
				timeFun = "#";
				dtFun = "#";
			}
			else if (dbtype.equalsIgnoreCase(SQLSERVER)) {
				// The first start+count rows by PK are taken, the last count of them are kept by
				// sorting descending, and ascending order is restored. Example: start 20 with
				// count 10 selects the top 30, then the top 10 of those in descending order, which
				// are rows 21 to 30.
				sqlSelect = "Select top " + count + " * from ( " +
							"Select top " + count + "  * from ( " +
							"Select top " + (start + count) + " * from " +
							table + " order by " + PK + " asc" +
							") temptbl1 order by " + PK + " desc" +
							") temptbl2 order by " + PK + " asc";
				dateFun = "#";
				timeFun = "#";
				dtFun = "#";
			}
			else {
				// Any other database type gets an unpaged select, and its templates are just "#",
				// so the quoted value is used as it is.
				sqlSelect = "select * from " + table;
				sqlSelectPk = "select pk1 from " + table;
				sqlSelectOne = sqlSelect;
				dateFun = "#";
				timeFun = "#";
				dtFun = "#";
			}
		}
		else {
			sqlSelectPk = null;
			sqlCount = null;
			sqlSelect = null;
		}
	}
	/**
	 * 获取字段所有信息(字段名,类型,长度,必须,主键)
	 * @param rs ResultSet  查询到的数据
	 * @return Collection
	 * @exception AppException 原因:查询表结构异常
	 */
	private Collection getColumnsInfo(ResultSet rs) throws AppException {
		// Describes each column of rs as a Uvo with enname, cnname (taken from the catalog name),
		// type1 from getType, tag "TEXT", length and property.
		Collection coll = new ArrayList();
		String columnName, columnType, columnTypeName, columnLen,
				columnLabel, scale, precision;
		int columnCount;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount(); //获取字段数
			for (int i = 0; i < columnCount; i++) {
				Uvo map = new Uvo();
				// 获取字段名称
				columnName = rsmd.getColumnName(i + 1);
				// 获取字段类型
				columnType = getType(rsmd.getColumnType(i + 1));
				// 获取字段类型名称
				columnTypeName = rsmd.getColumnTypeName(i + 1);
				// 字段所在目录
				columnLabel = rsmd.getCatalogName(i + 1);
				// 获取字段长度
				columnLen = String.valueOf(rsmd.getColumnDisplaySize(i + 1));
				// 类型17的字段长度使用精度
				precision = String.valueOf(rsmd.getPrecision(i + 1));
				// 获取字段是不是必需的
				int isnull = rsmd.isNullable(i + 1);
				// 关键字段处理
				if (columnName.indexOf("id") != -1) {
					// property starts from the JDBC nullability code and is raised by 390 when the
					// column name contains the lowercase text "id"; a nullable "userid" column
					// gets 1 + 390 = 391.
					isnull += 390; //优先级
				}
				// 判断是否定义小数位数
				scale = String.valueOf(rsmd.getScale(i + 1));
				//添加导MAP中
				map.setString("enname", columnName);
				map.setString("cnname", columnLabel);
				map.setString("type1", columnType);
				map.setString("tag", "TEXT");
				//17字段处理
				if (columnType != null && columnType.trim().equals("17")) {
					// For timestamp columns (type "17"), length is the precision, followed by
					// ",scale" unless scale is "255".
					if (scale.equals("255")) {
						map.setString("length", precision);
					}
					else {
						map.setString("length", precision + "," + scale);
					}
				}
				else {
					map.setString("length", columnLen);
				}
				map.setInt("property", new Integer(isnull));
				coll.add(map); //加入到结果列表中
			}
			return coll;
		}
		catch (SQLException se) {
			se.printStackTrace();
			throw new AppException(23,se);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(24 ,e);
		}
	}
	/**
	 * 获取字段所有信息(字段名,类型)
	 * @return Collection
	 * @exception AppException 原因:查询表结构异常
	 */
	private Collection getColumnsInfo() throws AppException {
		// A lighter column list used by find, with only enname and type1. Column names keep the
		// case the metadata reports, unlike the lowercase keys in fieldsmap.
		Collection coll = new ArrayList();
		getSql(DEFAULTSTART, 1); //获取查询SQL(只需要一行)

		ResultSet rs = null;
		try {
			rs = getTransaction().executeQuery(sqlSelectOne);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			String columnName;
			String columnType;
			for (int i = 0; i < columnCount; i++) {
				Uvo map = new Uvo();
				columnName = rsmd.getColumnName(i + 1);
				columnType = getType(rsmd.getColumnType(i + 1));
				//添加导MAP中
				map.setString("enname", columnName);
				map.setString("type1", columnType);
				coll.add(map);
			}
			return coll;
		}
		catch (SQLException se) {
			se.printStackTrace();
			throw new AppException(25,se);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(26 ,e);
		}
		finally {
			try {
				getTransaction().closeStmt();
				try {
					rs.close();
					rs = null;
				}
				catch (Exception ignored2) {}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * 取得表的字段列表
	 * @exception AppException 原因:查询表结构异常
	 */
	private void getColumns() throws AppException {
		// Fills fieldsmap from the same one-row query, with every column first marked non-key
		// (""); setPK later overwrites key columns with "1". If the read fails the map can stay
		// empty, so the next hasField tries again.
		getSql(DEFAULTSTART, 1); //获取查询SQL(只需要一行)
		ResultSet rs = null;
		try {
			rs = getTransaction().executeQuery(sqlSelectOne);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			String columnName;
			for (int i = 0; i < columnCount; i++) {
				columnName = rsmd.getColumnName(i + 1);
				// Lowercasing makes hasField and isKeyField case-insensitive, since both methods
				// lowercase their argument too.
				fieldsmap.put(columnName.toLowerCase(), "");
			}
		}
		catch (SQLException se) {
			se.printStackTrace();
			throw new AppException(27,se);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(28 ,e);
		}
		finally {
			try {
				getTransaction().closeStmt();
				if (rs != null) {
					rs.close();
				}
				rs = null;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * 转换JAVA字段类型为虚拟库的字段类型定义,定义如下:
	 * 定长字符型---(10),
	 * 字符型---(11),
	 * 整数型---(12),
	 * 实数型---(13),
	 * 小数型---(14),
	 * 时间型---(15),
	 * 日期型---(16),
	 * 日期时间型---(17),
	 * 二进制型---(18)
	 * @param typeNum 字段类型号
	 * @return String
	 */
	private String getType(int typeNum) {
		// The codes drive getWhere's choice of literal form. Types.BIGINT maps to "12", so a
		// numeric value is written unquoted, while Types.BIT falls to the default "11" and is
		// quoted.
		String ret = "";
		if (typeNum == java.sql.Types.CHAR) { //定长字符类
			ret = "10";
		}
		else if (typeNum == java.sql.Types.VARCHAR ||
			typeNum == java.sql.Types.LONGVARCHAR) { //字符类
			ret = "11";
		}
		else if (typeNum == java.sql.Types.INTEGER ||
			typeNum == java.sql.Types.BIGINT ||
			typeNum == java.sql.Types.SMALLINT) {
			ret = "12"; //整数类
		}
		else if (typeNum == java.sql.Types.REAL) {
			ret = "13"; //实数类
		}
		else if (typeNum == java.sql.Types.DECIMAL ||
			typeNum == java.sql.Types.DOUBLE ||
			typeNum == java.sql.Types.FLOAT ||
			typeNum == java.sql.Types.NUMERIC) {
			ret = "14"; //小数类
		}
		else if (typeNum == java.sql.Types.TIME) {
			ret = "15"; //时间型
		}
		else if (typeNum == java.sql.Types.DATE) {
			ret = "16"; //日期型
		}
		else if (typeNum == java.sql.Types.TIMESTAMP) {
			ret = "17";
		}
		else if (typeNum == java.sql.Types.LONGVARBINARY) {
			ret = "18";
		}
		else {
			ret = "11"; //未知类型均作为字符类处理
		}
		return ret;
	}
	/**
	 * 获取字段值
	 * @param rs ResultSet  查询到的数据
	 * @param count 查询的行数
	 * @return Collection
	 * @exception AppException 原因:查询或处理表数据异常
	 */
	private Collection getFieldsValues(ResultSet rs, int count) throws
			AppException {
		// Reads at most count rows from wherever the cursor stands, so any skipping must already
		// be done by the caller, as find(String, start, count) does.
		int i = 0;
		Collection coll = new ArrayList();
		String columnName;
		int columnCount;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			// 取行列
			int j = 0;
			// j < count is tested before rs.next(), so no extra row is consumed once count rows
			// are read; count 0 returns an empty list.
			while (j < count && rs.next()) {
				Uvo map = new Uvo();
				for (i = 0; i < columnCount; i++) {
					columnName = rsmd.getColumnName(i + 1);
					if (columnName != null) {
						// Keys are lowercased, so callers read results by lowercase names; this
						// matches the getString(PK) lookup in findByTab.
						map.set(columnName.toLowerCase(), rs.getObject(columnName));
					}
				}
				coll.add(map);
				j++;
			}
			return coll;
		}
		catch (SQLException se) {
			se.printStackTrace();
			throw new AppException(se);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}
	
	/**
	 * 获取查询数据的所有行的值
	 * @param rs ResultSet
	 * @return Collection
	 * @exception AppException 原因:查询或处理表数据异常
	 */
	private Collection getFieldsValues(ResultSet rs) throws AppException {
		int i = 0;
		Collection coll = new ArrayList();
		String colname;
		int columnCount;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			// 取行列
			while (rs.next()) {
				Uvo map = new Uvo();
				for (i = 0; i < columnCount; i++) {
					colname = rsmd.getColumnName(i + 1);
					if (colname != null) {
						map.set(colname.toLowerCase(), rs.getObject(colname));
					}
				}
				coll.add(map);
			}
			return coll;
		}
		catch (SQLException se) {
			se.printStackTrace();
			throw new AppException(se);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}
	/**
	 * 设置SQL参数
	 * @param pre PreparedStatement  准备数据库操作语句
	 * @param pos Integer  参数位置
	 * @param o Object  要设置的值
	 * @exception SQLException 原因:设置参数异常
	 */
	public void setParam(PreparedStatement pre, int pos, Object o) throws
			SQLException {
		// Chooses the JDBC setter by the value's runtime type: timestamps and SQL dates keep their
		// types, strings are bound as text, and everything else goes through setObject.
		if (o instanceof Timestamp) {
			pre.setTimestamp(pos, (Timestamp) o);
		}
		else if (o instanceof Date) {
			pre.setDate(pos, (Date) o);
		}
		else if (o instanceof String) {
			if (o == null) {
				pre.setString(pos, "");
			}
			else {
				String s = (String) o;
				// Strings longer than 1000 characters are bound as a character stream of their
				// full length; shorter ones use setString.
				if (s.length() > 1000) { //长字符串以字符流方式设置
					Reader r = new StringReader(s);
					pre.setCharacterStream(pos, r, s.length());
				}
				else {
					try {
						pre.setString(pos, s);
					}
					catch (Exception ex) {
						// A failure in setString is only printed, and that parameter is left
						// unset.
						ex.printStackTrace();
					}
				}
			}
		}
		else {
			// null values also reach this branch, because instanceof is false for null, and they
			// are passed to setObject.
			pre.setObject(pos, o);
		}
	}
	/**
	 * 判断指定字段是否为主键字段
	 * @param name 字段名
	 * @return boolean
	 */
	public boolean isKeyField(String name) {
		// Returns true only for a column that setPK marked "1". The name must be a loaded column,
		// because an unknown name gives a null value here; that is why update calls hasField
		// first.
		String value = (String) fieldsmap.get(name.toLowerCase());
		return value.equals("1");
	};
	/**
	 * 判断数据表是否有指定的字段
	 * @param name 字段名
	 * @return boolean
	 */
	public boolean hasField(String name) throws AppException {
		// Loads the column list on first use, then answers from the cache without regard to case;
		// a failed load surfaces as AppException 27 or 28.
		if (fieldsmap.size() < 1) { //如果还没有读取表的字段信息，则读取
			getColumns();
		}
		return fieldsmap.containsKey(name.toLowerCase());
	}

	/**
	 * Compares the stored PK with the lowercased argument, so PK must be set, and stored in
	 * lowercase, for a match.
	 */
	public boolean isPk(String pk) {
		return PK.equals(pk.toLowerCase());
	}
	public void finalize() {
		this.fieldsmap = null;
	}

	/**
	 * Sample use: a transaction from DBTransaction(true), a DAO over table test keyed on id, and
	 * several Uvo objects filled with sample values. It commits on success, rolls back on any
	 * exception and always closes the transaction.
	 */
	public static void main(String[] args) {
		DBTransaction tranc=new DBTransaction(true);
		DaoUniversal udao = null;
		String sql = "select * from test";
		Collection coll=null;
		Uvo uvo=null;
		long beginTime = System.currentTimeMillis();
		try {
			// setPK runs inside this constructor, so the column lookup happens before
			// setTransaction on the next line attaches tranc.
			udao=new DaoUniversal("test","id");
			udao.setTransaction(tranc); //设置执行事务

			uvo=new Uvo();
			uvo.set("id", 1);
			uvo.set("char1", "aa");
			uvo.set("f1", 1.5);
			uvo.set("date1", "2006-06-08");
			
			uvo=new Uvo();
			uvo.set("id", 4);
			uvo.set("char1", "simon");
			uvo.set("d1", 99999.99);
			uvo.set("date1", new Date(77, 2, 23));
			
			uvo=new Uvo();
			uvo.set("date1", "2006-06-06");
			
			uvo=new Uvo();
			uvo.set("id", 4);
			uvo.set("char1", "simon");
			uvo.set("d1", 99999.99);
			uvo.set("date1", new Date(77, 2, 23));
			
			uvo=new Uvo();
			uvo.set("id", 1);
			uvo.set("char1", "aa");
			uvo.set("f1", 1.5);
			uvo.set("date1", "2006-06-08");
			tranc.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			tranc.rollback();
		} finally {
			tranc.close();
		}
	}
}

/*
 * Maps one database table to a list of column descriptors and turns Uvo objects into parameterised
 * INSERT, UPDATE, DELETE, SELECT and count statements, then turns result rows back into new Uvo
 * objects. The column list comes from addField calls, from the result metadata of an empty query
 * (findByNone), or, while initable is true, from a metadata query in initing() that also puts a
 * PK1 key column first. initing() builds fieldsmap and the comma-joined column list once and sets
 * inited. clearFields()/finalize() clear inited so the next operation rebuilds them, and
 * hasField/isKeyField need fieldsmap built first. Every statement runs on the connection of the
 * parent's transaction, and insert leaves the inserted values in rvo and any generated key in
 * runikey for getInsertedVo and getPk.
 */
package org.obvevo;

import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.db.Connector;
import org.util.UuidGenerator;
import org.vo.Uvo;
import org.vo.Vo;

/**
 * Gets its connection through getTransaction() inherited from DAOParent, and initing() hands the
 * same transaction to a second instance with setTransaction.
 */
public class DAOUniversal2 extends DAOParent {

    /**
     * Column type that create() appends for PK1 when initable is true.
     */
    final private static String PKTYPE = "NUMBER(8)";

    /**
     * Set to "mysql" only by the one-argument constructor and null otherwise; runProcedure uses it
     * to choose between absolute() and stepping with next() when skipping rows.
     */
    private String dbtype = null;

    private String table = null;

    /**
     * Built by setTable; getAllCount() runs it unchanged, so it works before initing().
     */
    private String sqlCount = null;

    private String sqlSelect = null;

    private String sqlSelectNone = null;

    /**
     * Built by setTable and run by getMaxPk to read the largest pk1 value.
     */
    private String sqlSelectPk = null;

    /**
     * Set by initConnection and cleared by getConnection and by the close helpers when autoclose
     * is true; the close helpers hand this field, not the statement's connection, to
     * Connector.close.
     */
    private Connection conn = null;

    /**
     * Leaves initable at its default true, so the first operation loads the column list from the
     * metadata tables.
     */
    public DAOUniversal2(String table) {
        dbtype = "mysql";
        setTable(table);
    }

    /**
     * Starts with no table and an empty list; initing() uses this form for the helper that reads
     * the metadata table.
     */
    public DAOUniversal2() {
        super();
        table = null;
        fields = new ArrayList();
    }

    /**
     * new String(table) runs before the null test, so a null argument throws NullPointerException.
     * A non-null name rebuilds the SQL strings and replaces fields with a new empty list, dropping
     * any columns added before. Example: "T" gives "select count(*) from T" and "select max(pk1)
     * from T".
     */
    public void setTable(String table) {
        this.table = new String(table);
        if (table != null) {
            this.sqlSelect = new StringBuffer("select * from ").append(table)
                    .toString();
            this.sqlCount = new StringBuffer("select count(*) from ").append(
                    table).toString();
            this.sqlSelectNone = new StringBuffer("select * from ").append(
                    table).append(" where 0<>0").toString();
            this.sqlSelectPk = new StringBuffer("select max(pk1) from ")
                    .append(table).toString();
            fields = new ArrayList();
        } else {
            sqlSelectNone = null;
            sqlCount = null;
            sqlSelect = null;
        }
    }

    public String getTable() {
        return table;
    }

    /**
     * Turning initable off stops initing() from querying metadata and disables the PK1 handling in
     * isPk, insert, create, drop, findByPrimaryKey(String) and getMaxPk.
     */
    public void setFlag() {
        initable = false;
    }

    /**
     * One column of the table. Callers upper-case name; key puts the column in UPDATE WHERE
     * clauses, in stored procedure parameters and in PRIMARY KEY; type and len are read only by
     * create(), where len -1 drops the column.
     */
    class FieldDesc {

        public String name;

        public String desc;

        public boolean key;

        public int pos;

        public String type;

        public int len;

        public FieldDesc(String name, boolean key, int pos) {
            this.name = name;
            this.key = key;
            this.pos = pos;
        }
    }

    /**
     * True selects the metadata lookup and PK1 handling. Any addField call, setFlag, the
     * two-argument constructor and findByNone(Uvo) set it false.
     */
    boolean initable = true;

    /**
     * True once initing() has built fieldsmap, sqlFields and sqlParams; finalize() resets it.
     */
    boolean inited = false;

    ArrayList fields = null;

    /**
     * Upper-cased column name to FieldDesc, rebuilt by makeFieldsMap from fields; stays null until
     * initing() or makeFieldsMap has run.
     */
    HashMap fieldsmap = null;

    /**
     * Column names joined with commas, for example "PK1,NAME" for two columns; sqlParams then
     * holds "?, ?".
     */
    String sqlFields = null;

    String sqlParams = null;

    /**
     * setTable installs a new empty list, and the next line then replaces it with the caller's
     * list, so this order keeps the supplied columns. initable is false, so no metadata lookup
     * happens.
     */
    public DAOUniversal2(String table, ArrayList fields) {
        super();
        initable = false;
        setTable(table);
        this.fields = fields;
    }

    /**
     * Clearing inited through finalize() makes the next initing() rebuild fieldsmap and the column
     * list from the now empty list.
     */
    public void clearFields() {
        fields.clear();
        finalize();
    }

    /**
     * A null array leaves everything as it was. Otherwise the list is cleared and replaced through
     * setTable, and each trimmed name is added as a non-key column; for example {" id ", "name"}
     * gives ID at pos 1 and NAME at pos 2.
     */
    public void addFields(java.lang.String[] fields) {
        if (fields == null)
            return;
        clearFields();
        setTable(table);
        for (int i = 0; i < fields.length; i++) {
            java.lang.String field = fields[i].trim();
            addField(field);
        }
    }

    public void setField(java.lang.String name, boolean key) {
        setField(name, null, null, -1, key);
    }

    /**
     * Changes every entry whose name equals the upper-cased name. A null desc or type and a len of
     * 0 or less keep the stored values, while key is always overwritten. A name not in the list
     * adds nothing.
     */
    public void setField(java.lang.String nameOrig, java.lang.String desc,
                         java.lang.String type, int len, boolean key) {
        String name = nameOrig.toUpperCase();
        Iterator itr = fields.iterator();
        while (itr.hasNext()) {
            FieldDesc field = (FieldDesc) itr.next();
            if (field.name.equals(name)) {
                if (desc != null)
                    field.desc = desc;
                if (type != null)
                    field.type = type;
                if (len > 0)
                    field.len = len;
                field.key = key;
            }
        }
    }

    /**
     * pos is one more than the current size, so the first added column gets 1. Duplicate names are
     * kept in the list, and in fieldsmap the later one wins. Adding any column turns initable off.
     */
    public void addField(java.lang.String name, java.lang.String desc,
                         java.lang.String type, int len, boolean key) {
        FieldDesc field = new FieldDesc(name.toUpperCase(), key,
                fields.size() + 1);
        field.desc = desc;
        field.type = type;
        field.len = len;
        fields.add(field);
        initable = false;
    }

    public void addField(java.lang.String name, java.lang.String type, int len,
                         boolean key) {
        addField(name, null, type, len, key);
    }

    /**
     * len -1 makes create() skip the column, and the null type does the same.
     */
    public void addField(java.lang.String name, boolean iskey) {
        addField(name, null, null, -1, iskey);
    }

    public void addField(java.lang.String name) {
        addField(name, false);
    }

    /**
     * When true the close helpers also close and drop the held connection. setAutoCommit sets it
     * to the auto-commit flag, and insert switches it off until its finally block.
     */
    boolean autoclose = true;

    protected void setAutoClose(boolean autoclose) {
        this.autoclose = autoclose;
    }

    protected boolean getAutoClose() {
        return autoclose;
    }

    int conn_count = 0;

    /**
     * Only stored and returned here; none of the SQL methods read it.
     */
    private Connection connDerect = null;

    public Connection getConnDerect() {
        return connDerect;
    }

    public void setConnDerect(Connection connDerect) {
        this.connDerect = connDerect;
    }

    /**
     * Throws when the parent's transaction or its connection is missing. Each call clears conn, so
     * a connection stored by initConnection is no longer held once a query method has run.
     */
    public Connection getConnection() throws Exception {
        if (getTransaction() == null || getTransaction().getConnection() == null) {
            throw new Exception("调用UDAO时，前台没有传来连接");
        }
        conn = null;
        return getTransaction().getConnection();

    }

    /**
     * Opens a connection through Connector only when none is held, and counts each one opened in
     * conn_count.
     */
    protected void initConnection() throws Exception {
        if (conn == null) {
            this.conn = Connector.initConnection();
            conn_count++;
        }

    }

    /**
     * A null argument keeps the connection already held.
     */
    protected void initConnection(Connection con) {
        if (con != null) {
            this.conn = con;
        }

    }

    /**
     * Does nothing; statements and result sets are released by the protected close overloads after
     * each operation.
     */
    public void close() {

    }

    /**
     * With autoclose the held connection is closed together with rs and stmt and then forgotten;
     * without it only rs and stmt are closed.
     */
    protected void close(Statement stmt, ResultSet rs) {
        if (autoclose) {
            Connector.close(conn, rs, stmt);
            conn = null;
        } else
            Connector.close(null, rs, stmt);
    }

    protected void close(CallableStatement cs, ResultSet rs) {
        if (autoclose) {
            Connector.close(conn, rs, cs);
            conn = null;
        } else
            Connector.close(null, rs, cs);

    }

    /**
     * The cast chooses the Statement overload; a bare null would match both the Statement and the
     * CallableStatement overloads.
     */
    protected void close(ResultSet rs) {
        close((Statement) null, rs);
    }

    protected void close(Statement stmt) {
        close(stmt, null);
    }

    /**
     * Returns at once when inited. With initable set, a helper instance reads the table's columns
     * from the metadata tables. The field map and the column and placeholder lists are then built
     * from fields, and an empty list throws an exception naming the table.
     */
    protected void initing() throws Exception {

        if (inited)
            return;

        if (initable) {
            // The helper's addField calls turn its own initable off, so its initing() builds from
            // these four columns and does not start another metadata lookup.
            DAOUniversal2 udao = new DAOUniversal2();
            udao.setTransaction(this.getTransaction());
            udao.setTable("UNITABLE");
            udao.addField("tablecode", true);
            udao.addField("fieldcode");
            udao.addField("fieldlen");
            udao.addField("fieldtype");
            Uvo uvoField;
            // The table name is upper-cased and placed inside the quoted literal, and only rows
            // whose property contains "1" are returned.
            String unisql = new StringBuffer("select x0.enname as tablecode,x2.enname as fieldcode,x2.length as fieldlen,x3.enname as fieldtype from s_table x0 ,s_tablefield x1 ,s_element x2 ,s_elmenttype x3  where ((((x0.pk1 = x1.tablecode ) and (x2.pk1 = x1.fieldcode ) )  and (x2.type1 = x3.pk1 ) ) and (x1.property like ").append("'%").append(
                    "1").append("%' ) ) and  x0.enname = '").append(table.toUpperCase()).append("'").toString();
            Collection rows = udao.find(unisql);
            Iterator itrFD = rows.iterator();
            int pos = 0;
            FieldDesc fd;
            // PK1 goes first with key true and pos 0. Loaded columns get key false and pos 1
            // upward, and a loaded column named PK1 is skipped so it is not listed twice.
            fields.add((new FieldDesc("PK1", true, pos++)));
            while (itrFD.hasNext()) {
                uvoField = (Uvo) itrFD.next();
                boolean isKey = false;
                String name = uvoField.getString("fieldcode");
                if ("PK1".equals(name.toUpperCase())) {
                    continue;
                }
                String type = uvoField.getString("fieldtype");
                fd = new FieldDesc(name.trim().toUpperCase(), isKey, ++pos);
                fd.type = type;
                fd.len = uvoField.getInt("fieldlen");
                fields.add(fd);
            }
        }

        makeFieldsMap();

        sqlFields = "";
        sqlParams = "";
        FieldDesc fd;

        Iterator itr = fields.iterator();
        if (!itr.hasNext()) {
            throw new Exception(new StringBuffer(
                    "UniversalDAO::init()取得表[").append(table).append(
                    "]信息没有找到字段, 请检查字段定义").toString());
        }

        // Each field except the last is appended with a trailing separator, and the last is
        // appended after the loop. Example: A, B, C give "A,B,C" and "?, ?, ?".
        while (true) {

            fd = (FieldDesc) itr.next();

            if (!itr.hasNext()) {
                break;
            }

            sqlFields = new StringBuffer(sqlFields).append(fd.name).append(",")
                    .toString();

            sqlParams = new StringBuffer(sqlParams).append("?, ").toString();
        }

        sqlFields = new StringBuffer(sqlFields).append(fd.name).toString();
        sqlParams = new StringBuffer(sqlParams).append("?").toString();
        inited = true;
    }

    public void makeFieldsMap() {
        fieldsmap = new HashMap();
        Iterator itr = fields.iterator();
        FieldDesc fd;
        while (itr.hasNext()) {
            fd = (FieldDesc) itr.next();
            fieldsmap.put(fd.name, fd);
        }
    }

    /**
     * Upper-casing makes lookups ignore case, since every key in fieldsmap comes from an
     * upper-cased FieldDesc name.
     */
    public boolean hasField(java.lang.String name) {
        return fieldsmap.containsKey(name.toUpperCase());
    }

    /**
     * Only while initable is true, and then only for a name equal to "pk1" in any case; for
     * example "Pk1" is true. insert and create use this for the generated key.
     */
    public boolean isPk(java.lang.String pk) {
        if (initable) {
            return "pk1".equals(pk.toLowerCase());
        }
        return false;
    }

    /**
     * A name missing from fieldsmap counts as not a key.
     */
    public boolean isKeyField(java.lang.String name) {
        FieldDesc fd = (FieldDesc) fieldsmap.get(name.toUpperCase());
        return fd == null ? false : fd.key;
    }

    public boolean getAutoCommit() throws Exception {
        boolean ret = false;

        try {
            ret = getConnection().getAutoCommit();
        } catch (SQLException e) {
            throw new Exception(new StringBuffer(
                    "UniversalDAO::getAutoCommit()异常，信息为:").append(
                    e.getMessage()).toString());
        }

        return ret;
    }

    /**
     * Runs initing() first, then sets auto-commit on the transaction's connection and makes
     * autoclose follow the same flag, so turning auto-commit off also keeps the connection open
     * after each statement.
     */
    public void setAutoCommit(boolean auto) throws Exception {
        initing();
        setAutoCommit(conn, auto);
        autoclose = auto;
    }

    /**
     * The setting goes to the connection from getConnection(), not to the conn argument; a
     * SQLException becomes an Exception carrying its message.
     */
    protected void setAutoCommit(Connection conn, boolean auto)
            throws Exception {
        try {
            getConnection().setAutoCommit(auto);
        } catch (SQLException e) {
            throw new Exception(new StringBuffer(
                    "UniversalDAO::setAutoCommit()设置提交方式出错, 错误信息为:").append(
                    e.getMessage()).toString());
        }
    }

    public void commit() throws Exception {
        commit(conn);
    }

    /**
     * Does nothing in auto-commit mode. A failed commit triggers a rollback, and both outcomes
     * throw; the message says whether the rollback also failed and carries both driver messages.
     */
    protected void commit(Connection conn) throws Exception {
        try {
            if (getConnection().getAutoCommit()) {
                return;
            }
            getConnection().commit();
        } catch (SQLException e) {

            try {
                getConnection().rollback();
            } catch (SQLException e2) {
                throw new Exception(
                        new StringBuffer(
                                "UniversalDAO::commit()提交出错, 并且事务回滚失败, commit错误信息为:[")
                                .append(e.getMessage()).append(
                                "], rollback错误信息为:[").append(e2.getMessage())
                                .append("]").toString());
            }

            throw new Exception(
                    new StringBuffer(
                            "UniversalDAO::commit()提交出错, 但事务成功回滚, commit错误信息为:")
                            .append(e.getMessage()).toString());
        }
    }

    /**
     * Only clears inited; clearFields calls it directly, and as an override of Object.finalize it
     * is also what the garbage collector invokes.
     */
    public final void finalize() {
        inited = false;
    }

    public void lock() {
    }

    public void unlock() {
    }

    /**
     * initing() runs first, so a table with no columns throws before any SQL. Tables set up
     * without the metadata lookup return false and are not dropped.
     */
    public boolean drop() throws Exception {

        initing();

        if (!initable) {
            return false;
        }

        String sql = new StringBuffer("DROP TABLE ").append(table).toString();

        executeUpdate(sql);

        return true;
    }

    /**
     * Builds CREATE TABLE from the columns that have a type and a len of 0 or more; len 0 adds no
     * size. Example with PK1 (key, no type) and NAME VARCHAR 20 on table T: "CREATE TABLE T ( NAME
     * VARCHAR(20) , PK1 NUMBER(8), PRIMARY KEY ( PK1 ) )".
     */
    public boolean create() throws Exception {

        initing();

        if (!initable) {
            return false;
        }

        FieldDesc fd;
        String sql = new StringBuffer("CREATE TABLE ").append(table).append(
                " ( ").toString();

        Iterator itr = fields.iterator();
        boolean hasone = false;

        // Finds the first usable column so the list has no leading comma; if none qualifies an
        // exception is thrown before any SQL runs.
        while (itr.hasNext()) {
            fd = (FieldDesc) itr.next();
            if (fd.len < 0) {
                continue;
            }
            if (fd.type == null) {
                continue;
            }
            sql = new StringBuffer(sql).append(fd.name).append(" ").append(
                    fd.type).toString();
            if (fd.len > 0) {
                sql = new StringBuffer(sql).append("(").append(fd.len).append(
                        ") ").toString();
            }
            hasone = true;
            break;
        }

        if (!hasone) {
            throw new Exception(
                    new StringBuffer("UniversalDAO::create() 无法创建表[")
                            .append(table).append("], 因为没有配置信息")
                            .toString());
        }

        while (itr.hasNext()) {

            fd = (FieldDesc) itr.next();

            if (fd.len < 0) {
                continue;
            }
            if (fd.type == null) {
                continue;
            }
            sql = new StringBuffer(sql).append(", ").append(fd.name).append(" ")
                    .append(fd.type).toString();
            if (fd.len > 0) {
                sql = new StringBuffer(sql).append("(").append(fd.len).append(
                        ") ").toString();
            }
        }

        if (initable) {
            sql = new StringBuffer(sql).append(", PK1 ").append(PKTYPE)
                    .toString();
        }

        // A second pass gathers every key column into the PRIMARY KEY clause, which is added only
        // when at least one key exists.
        itr = fields.iterator();
        boolean haskey = false;

        String keySql = ", PRIMARY KEY ( ";

        while (itr.hasNext()) {
            fd = (FieldDesc) itr.next();
            if (fd.key) {
                keySql = new StringBuffer(keySql).append(fd.name).toString();
                haskey = true;
                break;
            }
        }

        while (itr.hasNext()) {
            fd = (FieldDesc) itr.next();
            if (fd.key) {
                keySql = new StringBuffer(keySql).append(", ").append(fd.name)
                        .toString();
            }
        }

        keySql = new StringBuffer(keySql).append(" )").toString();

        if (haskey) {
            sql = new StringBuffer(sql).append(keySql).toString();
        }

        sql = new StringBuffer(sql).append(" )").toString();

        executeUpdate(sql);
        return true;
    }

    /**
     * True whenever executeUpdate returns anything other than -1, including a count of zero rows;
     * SQL errors throw instead of returning false.
     */
    public boolean update(java.lang.String sql) throws Exception {

        int how = executeUpdate(sql);

        if (how != -1) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * Runs the text as given on a plain Statement and returns the driver's update count. The
     * finally block closes the statement, and the held connection too when autoclose is true.
     */
    protected int executeUpdate(java.lang.String sql) throws Exception {

        Statement stmt = null;
        try {
            stmt = getConnection().createStatement();
            return stmt.executeUpdate(sql);
        } catch (SQLException e) {
            throw new Exception(new StringBuffer(
                    "UniversalDAO::executeSql() 执行[").append(sql).append(
                    "]语句出错, 错误信息:").append(e.getMessage()).toString());
        } finally {
            close(stmt);
        }
    }

    /**
     * The open ResultSet goes to the caller, who must close it; closeOnCompletion then releases
     * the statement. On error the statement is closed here and the SQLException is wrapped with
     * the SQL text.
     */
    protected ResultSet executeQuery(java.lang.String sql) throws Exception {

        Statement stmt = null;
        try {
            stmt = getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            stmt.closeOnCompletion(); // 调用者关闭结果集时一并关闭语句
            return rs;
        } catch (SQLException e) {
            close(stmt);
            throw new Exception(new StringBuffer(
                    "UniversalDAO::executeSql() 执行[").append(sql).append(
                    "]语句出错, 错误信息:").append(e.getMessage()).toString());
        }
    }

    public final static int MAX_COUNT = 50000;

    public Collection find(Uvo uvo) throws Exception {
        return find(uvo, 0, MAX_COUNT);
    }

    /**
     * start below 1 becomes 1 and count below 1 returns an empty list without a query. Example:
     * columns ID, NAME and uvo fields {name} give "SELECT ID,NAME FROM T WHERE 9=9 and name=?",
     * and the four-argument find binds values by walking uvo.fields() with the same hasField
     * filter, so placeholders and values line up.
     */
    public Collection find(Uvo uvo, int start, int count) throws Exception {
        initing();
        if (uvo != null)
            uvo.removeNulls();

        if (start < 1) {
            start = 1;
        }

        if (count < 1) {
            count = 0;
        }

        Collection ret = new ArrayList();
        if (count == 0) {
            return ret;
        }

        String sqlSelect = new StringBuffer("SELECT ").append(sqlFields)
                .append(" FROM ").append(table).toString();
        String sqlWhere = "";
        String sqlOrder = "";
        String fd;

        // Entries from uvo.iterator() that name a known field, optionally followed by ASC or DESC,
        // become ORDER BY terms in iteration order. A null uvo gives no order.
        Iterator itr = uvo == null ? new ArrayList().iterator() : uvo.iterator();
        while (itr.hasNext()) {
            fd = (String) itr.next();
            if (!isOrderField(fd)) {
                continue;
            }
            if (sqlOrder.length() == 0) {
                sqlOrder = new StringBuffer(" ORDER BY ").append(fd).toString();
            } else {
                sqlOrder = new StringBuffer(sqlOrder).append(", ").append(fd)
                        .toString();
            }
        }
        if (" ORDER BY ".equals(sqlOrder)) {
            sqlOrder = "";
        }

        if (uvo != null) {
            itr = uvo.fields().iterator();
            if (itr.hasNext()) {
                // The always-true 9=9 lets each condition start with " and ". It is added whenever
                // uvo has any field, even if none matches a column.
                sqlWhere = " WHERE 9=9";
                while (itr.hasNext()) {
                    fd = (String) itr.next();
                    if (hasField(fd)) {
                        sqlWhere = new StringBuffer(sqlWhere).append(" and ")
                                .append(fd).append("=?").toString();
                    }
                }
            }
        }

        String sql = new StringBuffer(sqlSelect).append(sqlWhere).append(
                sqlOrder).toString();
        return find(uvo, sql, start, count);
    }

    /**
     * Trims and splits on whitespace; accepts one known column name, or a known name followed by
     * ASC or DESC in any case. Example: "name desc" passes when NAME is a column, and "name desc
     * x" fails.
     */
    private boolean isOrderField(String item) {
        if (item == null) {
            return false;
        }
        String[] parts = item.trim().split("\\s+");
        if (parts.length == 1) {
            return hasField(parts[0]);
        }
        return parts.length == 2 && hasField(parts[0])
                && ("ASC".equalsIgnoreCase(parts[1]) || "DESC".equalsIgnoreCase(parts[1]));
    }

    /**
     * Passes start 0, which the four-argument find treats like 1 because it only repositions when
     * start is above 1.
     */
    public Collection find(String sql) throws Exception {
        initing();
        return find(null, sql, 0, MAX_COUNT);
    }

    public Collection find(String sql, int start, int count) throws Exception {
        initing();
        return find(null, sql, start, count);
    }

    /**
     * With a procedure name and uvo the call text is built from the key columns; the spl overloads
     * run the given call text with no parameters.
     */
    public Collection runProcedure(String pname, Uvo uvo) throws Exception {

        return runProcedure(pname, uvo, "", 1, MAX_COUNT);
    }

    public Collection runProcedure(String pname, Uvo uvo, int start, int count) throws Exception {
        return runProcedure(pname, uvo, "", start, count);
    }

    public Collection runProcedure(String spl, int start, int count) throws Exception {
        return runProcedure("", null, spl, start, count);
    }

    public Collection runProcedure(String spl) throws Exception {
        return runProcedure("", null, spl, 1, MAX_COUNT);
    }

    /**
     * Skips start - 1 rows and returns up to count rows (a negative count means MAX_COUNT). Each
     * row becomes a new Uvo that reads the non-key columns by position in list order. Any
     * exception is printed and rethrown wrapped with the procedure name, and the finally block
     * closes cs and rs.
     */
    protected Collection runProcedure(String pname, Uvo uvo, String spl,
                                      int start, int count) throws Exception {

        Collection coReturn = null;
        // 声明数据结果集
        ResultSet rs = null;

        //声明存过调用对象
        CallableStatement cs = null;

        String st_spl = "";

        //设置查询开始行数
        if (start < 1) {
            start = 1;
        }

        //设置查询最大记录数
        if (count < 0) {
            count = MAX_COUNT;
        }

        try {
            String _parm = "";
            int pos = 0;
            // With a uvo and a column list, one placeholder is added per key column with a
            // non-blank name, in list order; without them the caller's spl text is required
            // instead.
            if (uvo != null && fields != null && fields.size() > 0) {
                Iterator itr = fields.iterator();
                FieldDesc _pf = null;
                while (itr.hasNext()) {
                    _pf = (FieldDesc) itr.next();
                    if (_pf != null && _pf.key && _pf.name != null && !_pf.name.trim().equals("")) {
                        pos++;
                        _parm += ",?";
                    }//End of if(_pf!=null && _pf.key && _pf.name!=null &&!_pf.name.trim().equals("") ){
                }//End of while(itr.hasNext()){

                if (!_parm.trim().equals("")) {
                    // Strips the leading comma, so two key columns turn ",?,?" into "?,?" and the
                    // call becomes "{ call p(?,?) }".
                    _parm = _parm.substring(",".length());
                }

                if (pname == null || pname.trim().equals("")) {
                    throw new Exception("DAOUniversal:runProcedure 中参数 存储过程名(pname) 为空，无法执行存储过程");
                }

                st_spl = new StringBuffer("{ call ").append(pname).append("(").append(_parm).append(") }").toString();
            } else {
                if (spl == null || spl.trim().equals("")) {
                    throw new Exception("DAOUniversal:runProcedure中参数 存储过程spl为空，无法执行存储过程");
                }
                st_spl = spl;
            }

            cs = getConnection().prepareCall(st_spl);

            // Binds uvo values for the key columns in the same order and with the same test used
            // to count the placeholders, so parameter index pos matches the call text.
            if (uvo != null && fields != null && fields.size() > 0) {
                pos = 0;
                Iterator itr = fields.iterator();
                FieldDesc _pf = null;
                while (itr.hasNext()) {
                    _pf = (FieldDesc) itr.next();
                    if (_pf != null && _pf.key && _pf.name != null && !_pf.name.trim().equals("")) {
                        pos++;
                        Object o = uvo.get(_pf.name);
                        setParam(cs, pos, o);
                    }//End of if(_pf!=null && _pf.key && _pf.name!=null &&!_pf.name.trim().equals("") ){
                }//End of while(itr.hasNext()){

                if (!_parm.trim().equals("")) {
                    _parm = _parm.substring(",".length());
                }

            }

            rs = cs.executeQuery();

            if (rs != null) {
                coReturn = new ArrayList();
                if (start > 1) {
                    // When dbtype is null or db2, the start - 1 rows before start are skipped by
                    // stepping with next(). Any other dbtype positions with absolute(start - 1).
                    if (dbtype != null && !dbtype.trim().equalsIgnoreCase("db2")) {
                        rs.absolute(start - 1);
                    } else {
                        for (int n = 0; n < start - 1; n++) {
                            if (!rs.next()) {
                                break;
                            }
                        }
                    }
                }

                int rowcount = 0;
                // next() runs before the limit test, and the post-increment counts taken rows.
                // With count 2, rows 1 and 2 are taken at counts 0 and 1, and the third test 2 < 2
                // ends the loop.
                while (rs.next() && (rowcount++) < count) {
                    Iterator itrFD = fields.iterator();
                    Uvo uvoNew = createUvo();
                    FieldDesc _rf = null;
                    pos = 0;
                    while (itrFD.hasNext()) {
                        _rf = (FieldDesc) itrFD.next();
                        // Key columns are left out, so result column 1 maps to the first non-key
                        // column in list order, column 2 to the second, and so on.
                        if (_rf != null && !_rf.key && _rf.name != null && !_rf.name.trim().equals("")) {
                            String name = _rf.name;
                            pos++;
                            uvoNew._set(name, rs.getObject(pos));
                        }//End of if(_rf!=null && !_rf.key && _rf.name!=null &&!_rf.name.trim().equals("") ){
                    }
                    // A row is kept only when at least one non-key column was read into it.
                    if (pos > 0) {
                        coReturn.add(uvoNew);
                    }
                }//End of while(rs.next() && (rowcount ++)<count )
                return coReturn;
            }

        } catch (SQLException ex) {

            ex.printStackTrace();
            throw new Exception(
                    new StringBuffer(
                            "UniversalDAO::runProcedure()执行存储过程(")
                            .append(pname).append(")时发生SQLException:").append(
                            ex).toString());
        } catch (Exception ex) {

            ex.printStackTrace();
            throw new Exception(
                    new StringBuffer(
                            "UniversalDAO::runProcedure()执行存储过程(")
                            .append(pname).append(")时发生Exception:").append(
                            ex).toString());
        } finally {
            close(cs, rs);
        }
        // Reached only when executeQuery gave no result set, so the method then returns null.
        return coReturn;
    }

    /**
     * Scroll-insensitive results allow absolute(). Parameters are the uvo values of known columns
     * in uvo.fields() order. start above 1 positions on row start - 1, so start 11 with count 10
     * yields rows 11 to 20. Every row reads every column in fields by name, so the SQL must return
     * all of them.
     */
    protected Collection find(Uvo uvo, String sql, int start, int count)
            throws Exception {
        Collection ret = new ArrayList();
        // A count of zero returns an empty list without touching the database.
        if (count == 0) {
            return ret;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        int pos = 1;
        try {
            ps = getConnection().prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            if (uvo != null) {
                Iterator itr = uvo.fields().iterator();
                while (itr.hasNext()) {
                    java.lang.String key = (java.lang.String) itr.next();
                    if (hasField(key)) {
                        Object value = uvo.get(key);
                        setParam(ps, pos++, value);
                    }
                }
            }

            rs = ps.executeQuery();

            pos = 0;
            if (start > 1) {
                if (dbtype != null && !dbtype.trim().equalsIgnoreCase("db2")) {
                    rs.absolute(start - 1);
                } else {
                    rs.absolute(start - 1);
                }
            }

            while (rs.next() && (pos++) < count) {
                Iterator itrFD = fields.iterator();
                Uvo uvoNew = createUvo();
                FieldDesc field = null;
                while (itrFD.hasNext()) {
                    field = (FieldDesc) itrFD.next();
                    String name = field.name;
                    uvoNew._set(name, rs.getObject(name));
                }
                ret.add(uvoNew);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new Exception(
                    new StringBuffer("UniversalDAO::find()查询表[").append(
                            table).append("], SQL[").append(sql).append(
                            "]抛出SQLException异常: ").append(e.getMessage()).toString());
        } finally {
            close(ps, rs);
        }
        return ret;
    }

    static Random random = new Random(System.currentTimeMillis() );

    /**
     * Returns UuidGenerator.generate(this) whether initable is true or false; insert binds the
     * result as PK1.
     */
    protected String makeUniversalKey() throws Exception {
        if (initable) {
            return UuidGenerator.generate(this);
        } else {
            return UuidGenerator.generate(this);
        }
    }

    /**
     * Builds an INSERT from the uvo fields that name known columns. While initable is true and pk1
     * is blank, the key is generated, bound last and kept in runikey; otherwise runikey becomes
     * null.
     */
    public boolean insert(Uvo uvo) throws Exception {
        initing();

        if (uvo != null)
            uvo.removeNulls();

        // Dropping a blank pk1 keeps it out of the column list so that the generated key can be
        // appended once at the end.
        if (initable && (uvo.getString("pk1") == null || uvo.getString("pk1").trim().equals(""))) {
            uvo.remove("pk1");
        }

        String sqlInsert = new StringBuffer("INSERT INTO ").append(table)
                .append(" (").toString();

        String fd, sqlValues = " VALUES ( ";
        boolean hasValues = false;

        Iterator itr = uvo.fields().iterator();

        // Takes the first usable field so that the column list has no leading comma. When pk1 has
        // a value every known column is used, and otherwise names for which isPk holds are
        // skipped.
        while (itr.hasNext()) {

            fd = (String) itr.next();

            if (uvo.getString("pk1") != null && !uvo.getString("pk1").trim().equals("")) {
                if (!hasField(fd)) {
                    continue;
                }

                sqlInsert = new StringBuffer(sqlInsert).append(fd)
                        .toString();

                sqlValues = new StringBuffer(sqlValues).append("?")
                        .toString();

                hasValues = true;
                break;

            } else {
                if (!hasField(fd) || isPk(fd)) {
                    continue;
                }
                sqlInsert = new StringBuffer(sqlInsert).append(fd)
                        .toString();

                sqlValues = new StringBuffer(sqlValues).append("?")
                        .toString();

                hasValues = true;
                break;

            }

        }

        while (itr.hasNext()) {

            fd = (String) itr.next();

            if (uvo.getString("pk1") != null && !uvo.getString("pk1").trim().equals("")) {
                if (hasField(fd)) {
                    sqlInsert = new StringBuffer(sqlInsert).append(",")
                            .append(fd).toString();
                    sqlValues = new StringBuffer(sqlValues).append(", ?")
                            .toString();
                }
            } else {
                if (!hasField(fd) || isPk(fd)) {
                    continue;
                }
                sqlInsert = new StringBuffer(sqlInsert).append(",")
                        .append(fd).toString();
                sqlValues = new StringBuffer(sqlValues).append(", ?")
                        .toString();
            }

        }

        // Throws when no field of uvo names a known column, so no INSERT with an empty column list
        // runs.
        if (!hasValues) {
            throw new Exception(
                    "UniversalDAO::insert不能插入没有设置数据的值对象");
        }

        // Example with uvo fields name and age, initable set and no pk1: "INSERT INTO T (name,age,
        // PK1) VALUES ( ?, ?, ?)", where the last placeholder takes the generated key.
        if (initable) {
            if (uvo.getString("pk1") != null && !uvo.getString("pk1").trim().equals("")) {
                sqlInsert = new StringBuffer(sqlInsert).append(")").toString();
                sqlValues = new StringBuffer(sqlValues).append(")").toString();
            } else {
                sqlInsert = new StringBuffer(sqlInsert).append(", PK1)").toString();
                sqlValues = new StringBuffer(sqlValues).append(", ?)").toString();
            }
        } else {
            sqlInsert = new StringBuffer(sqlInsert).append(")").toString();
            sqlValues = new StringBuffer(sqlValues).append(")").toString();
        }

        String sql = new StringBuffer(sqlInsert).append(sqlValues).toString();

        PreparedStatement ps = null;
        ResultSet rs = null;
        int pos = 1, count = 0;

        // autoclose is off while the statement is prepared and run and is restored in finally
        // before close(ps, rs), so that final close follows the caller's setting.
        boolean autoclose_old = getAutoClose();

        try {
            setAutoClose(false);
            ps = getConnection().prepareStatement(sql);
            java.lang.String key;
            List noused = new ArrayList();
            // Binds values by walking uvo.fields() with the same hasField test that built the SQL,
            // so the positions match; names that are not columns are gathered in noused.
            itr = uvo.fields().iterator();
            while (itr.hasNext()) {
                key = (java.lang.String) itr.next();

                if (!hasField(key)) {
                    noused.add(key);
                    continue;
                }

                Object value = uvo.get(key);
                setParam(ps, pos++, value);
            }
            // rvo refers to the caller's uvo itself; names that are not columns are removed from
            // it before getInsertedVo copies it.
            rvo = uvo;
            itr = noused.iterator();
            while (itr.hasNext()) {
                java.lang.String name = (java.lang.String) itr.next();
                this.rvo.remove(name);
                uvo.remove(name);
            }

            // The generated key takes the last placeholder, the one matching the appended PK1
            // column.
            if (initable) {
                if (uvo.getString("pk1") != null && !uvo.getString("pk1").trim().equals("")) {
                    runikey = null;
                } else {
                    String unikey = makeUniversalKey();
                    ps.setString(pos++, unikey);
                    runikey = unikey;
                }
            } else {
                runikey = null;
            }
            count = ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new Exception(new StringBuffer(
                    "UniversalDAO::insert()插入表[").append(table).append(
                    "], SQL[").append(sql).append("]抛出SQLException异常: ").append(
                    e.getMessage()).toString());
        } finally {
            setAutoClose(autoclose_old);
            close(ps, rs);
        }

        if (count > 0) {
            return true;
        }

        return false;
    }

    /**
     * Timestamp and Date use their typed setters. A String longer than 1000 characters is sent as
     * a character stream and a shorter one with setString. Every other value goes to setObject;
     * null fails every instanceof test and lands there.
     */
    public void setParam(PreparedStatement pre, int pos, Object o)
            throws SQLException {
        try {
            if (o instanceof java.sql.Timestamp) {
                pre.setTimestamp(pos, (java.sql.Timestamp) o);
            } else if (o instanceof java.sql.Date) {
                pre.setDate(pos, (java.sql.Date) o);
            } else if (o instanceof String) {
                if (o != null) {
                    String s = (String) o;
                    if (s.length() > 1000) {
                        Reader r = new StringReader(s);
                        pre.setCharacterStream(pos, r, s.length());
                    } else {
                        pre.setString(pos, s);
                    }
                } else {
                    pre.setString(pos, "");
                }
            } else
                pre.setObject(pos, o);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Same dispatch as the PreparedStatement version, except that a failing setString is printed
     * and not rethrown, leaving that parameter unset.
     */
    public void setParam(CallableStatement cs, int pos, Object o) throws SQLException {
        if (o instanceof java.sql.Timestamp) {
            cs.setTimestamp(pos, (java.sql.Timestamp) o);
        } else if (o instanceof java.sql.Date) {
            cs.setDate(pos, (java.sql.Date) o);
        } else if (o instanceof String) {
            if (o == null) {
                cs.setString(pos, "");
                return;
            }
            String s = (String) o;
            if (s.length() > 1000) {
                Reader r = new StringReader(s);
                cs.setCharacterStream(pos, r, s.length());
            } else {
                try {
                    cs.setString(pos, s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            cs.setObject(pos, o);
        }
    }

    public boolean insert(Vo pVo) throws Exception {
        return insert(VO2UVO(pVo));
    }

    /**
     * The Uvo of the last insert through this instance, shared with the caller's object;
     * getInsertedVo returns a copy.
     */
    public Uvo rvo;

    /**
     * Key generated by the last insert, or null when the caller supplied pk1 or initable was
     * false.
     */
    public String runikey;

    public String getPk() {
        return runikey;
    }

    /**
     * Known non-key fields go to SET and key fields to WHERE, joined by and; unknown names are
     * removed from uvo. With no non-key field it returns false without running SQL.
     */
    public boolean update(Uvo uvo) throws Exception {
        initing();

        if (uvo != null)
            uvo.removeNulls();

        String sqlUpdate = new StringBuffer("UPDATE ").append(table).toString();

        String sqlSet = " SET ";
        String sqlWhere = " WHERE ";
        ArrayList arrFields = new ArrayList();
        String fd;
        int pos = 0;

        Iterator itr = uvo.fields().iterator();
        ArrayList noused = new ArrayList();
        boolean hasValues = false, hasWhere = false;

        // Example with uvo fields pk1 (key), name, age: pk1 goes to WHERE and arrFields is [pk1];
        // name is inserted at index 0, giving [name, pk1]; later age is inserted at index 1,
        // giving [name, age, pk1] and "UPDATE T SET name=?, age=? WHERE pk1=?".
        while (itr.hasNext()) {

            fd = (String) itr.next();

            if (!hasField(fd)) {
                noused.add(fd);
                continue;
            }

            if (!isKeyField(fd)) {
                sqlSet = new StringBuffer(sqlSet).append(fd).append("=?")
                        .toString();
                arrFields.add(pos++, fd);
                hasValues = true;
                break;
            } else {
                if (hasWhere) {
                    sqlWhere = new StringBuffer(sqlWhere).append(" and ")
                            .append(fd).append("=?").toString();
                } else {
                    sqlWhere = new StringBuffer(sqlWhere).append(fd).append(
                            "=?").toString();
                    hasWhere = true;
                }
                arrFields.add(fd);
            }

        }

        while (itr.hasNext()) {

            fd = (String) itr.next();

            if (hasField(fd) == false) {
                noused.add(fd);
                continue;
            }

            if (!isKeyField(fd)) {
                sqlSet = new StringBuffer(sqlSet).append(", ").append(fd)
                        .append("=?").toString();
                // Inserting at pos keeps the SET columns ahead of the key columns in arrFields,
                // matching the placeholder order of SET before WHERE.
                arrFields.add(pos++, fd);
            } else {
                if (hasWhere) {
                    sqlWhere = new StringBuffer(sqlWhere).append(" and ")
                            .append(fd).append("=?").toString();
                } else {
                    sqlWhere = new StringBuffer(sqlWhere).append(fd).append(
                            "=?").toString();
                    hasWhere = true;
                }
                arrFields.add(fd);
            }
        }

        itr = noused.iterator();
        while (itr.hasNext()) {
            fd = (String) itr.next();
            uvo.remove(fd);
        }

        if (!hasValues) {
            return false;
        }

        String sql = new StringBuffer(sqlUpdate).append(sqlSet).append(
                sqlWhere).toString();

        PreparedStatement ps = null;
        ResultSet rs = null;
        pos = 1;

        int count = 0;

        try {
            ps = getConnection().prepareStatement(sql);

            itr = arrFields.iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();

                Object value = uvo.get(key);
                setParam(ps, pos++, value);
            }

            count = ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new Exception(new StringBuffer(
                    "UniversalDAO::update()插入表[").append(table).append(
                    "], SQL[").append(sql).append("]抛出SQLException异常: ").append(
                    e.getMessage()).toString());
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            close(ps, rs);
        }

        if (count > 0) {
            return true;
        }

        return false;
    }

    public boolean update(Vo pVo) throws Exception {
        return update(VO2UVO(pVo));
    }

    /**
     * True only when at least one row was affected; the SQL runs as given.
     */
    public boolean delete(java.lang.String sql) throws Exception {
        if (executeUpdate(sql) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every known field of uvo becomes an equality condition joined by and. A uvo with no known
     * field throws, so no DELETE without a WHERE clause runs. Example: {pk1} gives "DELETE FROM T
     * WHERE pk1=?".
     */
    public boolean delete(Uvo uvo) throws Exception {
        initing();

        if (uvo != null)
            uvo.removeNulls();

        String sqlDelete = new StringBuffer("DELETE FROM ").append(table)
                .toString();
        String sqlWhere = " WHERE ";
        String fd;

        Iterator itr = uvo.fields().iterator();
        boolean hasValues = false;

        while (itr.hasNext()) {

            fd = (String) itr.next();

            if (hasField(fd)) {
                sqlWhere = new StringBuffer(sqlWhere).append(fd)
                        .append("=?").toString();
                hasValues = true;
                break;
            }

        }

        while (itr.hasNext()) {

            fd = (String) itr.next();

            if (hasField(fd)) {
                sqlWhere = new StringBuffer(sqlWhere).append(" and ")
                        .append(fd).append("=?").toString();
                hasValues = true;
            }
        }

        if (!hasValues) {
            throw new Exception(
                    "UniversalDAO::delete不能删除没有设置数据的值对象");
        }

        String sql = new StringBuffer(sqlDelete).append(sqlWhere).toString();

        PreparedStatement ps = null;
        ResultSet rs = null;
        int pos = 1, count = 0;

        try {
            ps = getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Binds values in the same uvo.fields() order with the same hasField test used to
            // build the WHERE clause.
            itr = uvo.fields().iterator();
            while (itr.hasNext()) {
                java.lang.String key = (java.lang.String) itr.next();
                if (hasField(key)) {
                    Object value = uvo.get(key);
                    setParam(ps, pos++, value);
                }
            }
            count = ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new Exception(new StringBuffer(
                    "UniversalDAO::delete()查询表[").append(table).append(
                    "], SQL[").append(sql).append("]抛出SQLException异常: ").append(
                    e.getMessage()).toString());
        } finally {
            close( ps, rs);
        }

        if (count > 0) {
            return true;
        }

        return false;
    }

    public boolean delete(Vo pVo) throws Exception {
        return delete(VO2UVO(pVo));
    }

    /**
     * Casts to Uvo; a ClassCastException becomes an Exception naming the table, and null passes
     * through as null.
     */
    private Uvo VO2UVO(Vo pVo) throws Exception {
        Uvo uvo = null;
        try {
            uvo = (Uvo) pVo;
        } catch (ClassCastException e) {
            throw new Exception(new StringBuffer(
                    "UniversalDAO[").append(table).append(
                    "]转换Vo到Uvo失败: ").append(e.getMessage()).toString());
        }
        return uvo;
    }

    /**
     * Runs find with the uvo values as equality filters, up to MAX_COUNT rows. More than one match
     * throws, exactly one is returned and none gives null.
     */
    public Uvo findByPrimaryKey(Uvo pVo) throws Exception {
        Collection coll = find(pVo);
        int count = coll.size();
        if (count > 1) {
            throw new Exception(
                    "UniversalDAO::findByPrimaryKey()::指定VO非数据库主键, 查找到多条记录");
        } else if (count == 1) {
            Iterator itr = coll.iterator();
            return (Uvo) itr.next();
        } else {
            return null;
        }
    }

    /**
     * Only while initable is true, as a filter on pk1 alone; otherwise it returns null without
     * querying.
     */
    public Uvo findByPrimaryKey(String pk) throws Exception {

        if (initable) {
            Uvo uvo = new Uvo();
            uvo.set("pk1", pk);
            return findByPrimaryKey(uvo);
        } else {
            return null;
        }
    }

    public Vo findByPrimaryKey(Vo pVo) throws Exception {
        return findByPrimaryKey(VO2UVO(pVo));
    }

    /**
     * The copy leaves rvo unchanged; while initable is true the copy's pk1 is set to runikey.
     */
    public Uvo getInsertedVo() {
        if (rvo == null) {
            return null;
        }
        Uvo uvo = new Uvo(rvo);
        if (initable) {
            uvo.set("pk1", runikey);
        }
        return uvo;
    }

    public Collection findByNone(String sql) throws Exception {
        return findByNone(sql, 0, MAX_COUNT);
    }

    /**
     * Replaces the column list with the columns reported by the metadata of a query that returns
     * no rows; addField turns initable off whenever the table has columns. initing() then runs and
     * sqlNone is executed, so sqlNone must return every one of those columns by name.
     */
    public Collection findByNone(String sqlNone, int start, int count)
            throws Exception {

        try {
            this.clearFields();
            String sql = new StringBuffer("select * from ").append(table).append(" where 1=0").toString();
            PreparedStatement ps = getConnection().prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int colcount = rsmd.getColumnCount();
            for (int i = 1; i <= colcount; i++) {
                this.addField(rsmd.getColumnName(i).toUpperCase());
            }
            ps.close();
        } catch (SQLException e) {
            throw new Exception("findByNone()::Error");
        }

        initing();
        return find(sqlNone, start, count);
    }

    public Collection findByNone(Uvo uvo) throws Exception {
        return findByNone(uvo, 0, MAX_COUNT);
    }

    /**
     * Clears initable and inited before loading the columns from metadata, then runs the usual
     * filtered find, so PK1 gets no special handling.
     */
    public Collection findByNone(Uvo uvo, int start, int count)
            throws Exception {

        try {
            this.initable = false;
            this.inited = false;
            this.clearFields();
            String sql = new StringBuffer("select * from ").append(table).append(" where 1=0").toString();
            PreparedStatement ps = getConnection().prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int colcount = rsmd.getColumnCount();
            for (int i = 1; i <= colcount; i++) {
                this.addField(rsmd.getColumnName(i).toUpperCase());
            }
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new Exception("findByNone()::Error");
        }

        initing();
        return find(uvo, start, count);
    }

    /**
     * Same as find(Uvo), with the Vo cast first.
     */
    public Collection findByOther(Vo pVo) throws Exception {
        return find(VO2UVO(pVo));
    }

    /**
     * Returns -1 without querying while initable is false. Otherwise it reads max(pk1); JDBC
     * getLong returns 0 for SQL NULL, so an empty table gives 0.
     */
    public long getMaxPk() throws Exception {
        if (!initable) {
            return -1;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = getConnection().prepareStatement(sqlSelectPk);
            rs = ps.executeQuery();

            if (!rs.next()) {
                throw new Exception(
                        new StringBuffer(
                                "UniversalDAO::getMaxPk()查询[").append(
                                table).append("]记录数没有返回记录集: ").toString());
            }

            return rs.getLong(1);
        } catch (SQLException e) {
            throw new Exception(
                    new StringBuffer("UniversalDAO::getMaxPk()查询[").append(
                            table).append("]记录数抛出SQLException异常: ").append(
                            e.getMessage()).toString());
        } finally {
            close(ps, rs);
        }
    }

    /**
     * Known uvo fields become equality filters. Example with name and age: "SELECT count(*) FROM T
     * WHERE name=? and age=? ". Values are bound in the same order with the same hasField test.
     */
    public int getCount(Uvo uvo) throws Exception {

        initing();

        String sqlSelect = new StringBuffer("SELECT count(*) FROM ").append(
                table).toString();
        String sqlWhere = "";
        Iterator itr = uvo.fields().iterator();
        String fd;
        while (itr.hasNext()) {
            fd = (String) itr.next();
            if (!hasField(fd)) {
                continue;
            }
            sqlWhere = new StringBuffer(sqlWhere).append(
                    sqlWhere.length() == 0 ? " WHERE " : "and ").append(fd)
                    .append("=? ").toString();
        }

        String sql = new StringBuffer(sqlSelect).append(sqlWhere).toString();

        PreparedStatement ps = null;
        ResultSet rs = null;
        int pos = 1;

        try {
            ps = getConnection().prepareStatement(sql);

            if (uvo != null) {
                itr = uvo.fields().iterator();
                while (itr.hasNext()) {
                    java.lang.String key = (java.lang.String) itr.next();
                    if (!hasField(key)) {
                        continue;
                    }

                    Object value = uvo.get(key);
                    setParam(ps, pos++, value);
                }
            }

            rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new Exception(new StringBuffer(
                    "UniversalDAO::getAllCount(Uvo)查询表[").append(table).append(
                    "], SQL[").append(sql).append("]抛出SQLException异常: ").append(
                    e.getMessage()).toString());
        } finally {
            close(ps, rs);
        }
    }

    /**
     * The SQL runs as given; the count must be in column 1 of the first row.
     */
    public int getAllCount(java.lang.String sql) throws Exception {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = getConnection().prepareStatement(sql);

            rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new Exception(new StringBuffer(
                    "UniversalDAO::getAllCount(String)查询表[").append(table).append(
                    "], SQL[").append(sql).append("]抛出SQLException异常: ").append(
                    e.getMessage()).toString());
        } finally {
            close(ps, rs);
        }
    }

    public int getAllCount(Uvo uvo) throws Exception {
        return getCount(uvo);
    }

    /**
     * Runs the count text built by setTable and needs no initing(). A query that returns no row
     * throws.
     */
    public int getAllCount() throws Exception {

        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;

        try {
            ps = getConnection().prepareStatement(sqlCount);
            rs = ps.executeQuery();

            if (!rs.next()) {
                throw new Exception(
                        new StringBuffer(
                                "UniversalDAO::getAllCount()查询[").append(
                                table).append("]记录数没有返回记录集: ").toString());
            }

            count = rs.getInt(1);
        } catch (SQLException e) {
            throw new Exception(
                    new StringBuffer("UniversalDAO::getAllCount()查询[").append(
                            table).append("]记录数抛出SQLException异常: ").append(
                            e.getMessage()).toString());
        } finally {
            close(ps, rs);
        }
        return count;
    }

    /**
     * Factory for each result row in find and runProcedure; an override changes the type of the
     * returned rows.
     */
    public Uvo createUvo() {
        return new Uvo();
    }

    public Vo createVo() {
        return createUvo();
    }

    /**
     * n ends one past the last row number, so --n gives the row count; two rows give a header of
     * [2] followed by one numbered line per row.
     */
    public String UVO2String(Collection coll) {
        String content = "";
        Iterator itr = coll.iterator();
        int n = 1;
        Uvo uvo;
        while (itr.hasNext()) {
            uvo = (Uvo) itr.next();
            content = new StringBuffer(content).append("第").append(n).append(
                    "条")
                    .append(UVO2String(uvo)).append("\n").toString();
            n++;
        }
        return new StringBuffer("共有[").append(--n).append(
                "]条记录\n").append(content).toString();
    }

    /**
     * Produces "{name(value) ...}", one "name(value) " entry per uvo field in iteration order.
     */
    public String UVO2String(Uvo uvo) {
        String fd;
        String content = "{";

        Iterator itr = uvo.fields().iterator();
        while (itr.hasNext()) {
            fd = (String) itr.next();
            Object value = uvo.get(fd);
            content = new StringBuffer(content).append(fd).append("(").append(
                    value).append(") ").toString();
        }
        content = new StringBuffer(content).append("}").toString();
        return content;
    }

    public void dumpUVO(Collection coll) {
        Iterator itr = coll.iterator();
        int n = 1;
        Uvo uvo;
        while (itr.hasNext()) {
            uvo = (Uvo) itr.next();
            dumpUVO(uvo);
            n++;
        }
    }

    public void dumpUVO(Uvo uvo) {
        String fd;
        Iterator itr = uvo.fields().iterator();
        while (itr.hasNext()) {
            fd = (String) itr.next();
            Object value = uvo.get(fd);
        }
    }

    /**
     * Throws when no table is set; otherwise it asks nextId4Sql for one more than max(id_field).
     */
    public long nextId(String id_field) throws Exception {

        if (table == null) {
            throw new Exception(
                    new StringBuffer("UniversalDAO::nextId4Sql()递增字段[").append(
                            id_field).append("]未设置表名").toString());
        }

        return nextId4Sql(new StringBuffer("SELECT max( ")
                .append(id_field).append(" ) FROM ").append(table).toString());
    }

    /**
     * Reads the first column of the first row. SQL NULL, for example the max of an empty table,
     * gives 1; otherwise the value plus one, so 41 gives 42. No row, or any error, throws with the
     * SQL text.
     */
    public long nextId4Sql(String sql) throws Exception {

        long next = 1;
        ResultSet rs = null;

        try {
            rs = executeQuery(sql);

            if (rs.next()) {
                if (rs.getObject(1) == null) {
                    return 1;
                }
                next += rs.getLong(1);
                return next;
            }
        } catch (Exception e) {
            throw new Exception(
                    new StringBuffer("UniversalDAO::nextId4Sql() SQL[").append(
                            sql).append("] 抛出异常[").append(e.getMessage()).append(
                            "]").toString());
        } finally {
            // Closing rs also releases its statement through closeOnCompletion in executeQuery,
            // and the held connection too when autoclose is true.
            close(rs);
        }

        throw new Exception(
                new StringBuffer("UniversalDAO::nextId4Sql() SQL[").append(
                        sql).append("] 抛出异常").toString());
    }

}

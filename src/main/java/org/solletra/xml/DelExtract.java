/*
 * Exports database tables to XML files packed into one zip archive, and loads such an archive back
 * into the database. The static entry points extractData and importData load settings through
 * DelOppConf, set the global Config.maxRow and Config.AutoIncrease, add fixed entries to the
 * variable map, then run a fresh instance on a new DBTransaction. A second XML file, named by the
 * static EXTRACTXML, drives the work: per row element, main children describe a table and its SQL,
 * sub children list child tables whose foreign keys are shifted after import, and restore, update
 * and defval children hold SQL run before the inserts, after them, and to fetch default column
 * values. Every text value read from that file passes through replace with the variable map first.
 * The static fields EXTRACTXML, p and dataPath are shared by all instances, so an entry point must
 * run before the instance methods that read dataPath or getPath().
 */
package org.solletra.xml;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.db.DBTransaction;
import org.solletra.DelZip;
import org.solletra.IDelegate;
import org.solletra.el.ELException;
import org.solletra.rule.ScriptUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.util.Config;
import org.util.Debug;
import org.vo.Uvo;

/**
 * <p>
 * Title: OA系统抽取类
 * </p>
 * <p>
 * Description: OA系统将一些数据抽取为XML文件 配置文件：dbExtract.xml
 * </p>
 */
public class DelExtract extends IDelegate {

    /**
     * Given this instance's transaction at the start of extracts and imports; it runs the row
     * counts and queries behind each table, and release closes what it holds.
     */
    private DelPublic pub = new DelPublic();

    /**
     * Writes each result set into the per-table XML files under dataPath.
     */
    private DelWriteXml wXml = new DelWriteXml();

    /**
     * Turns the unpacked XML back into inserts; the long array from createInsertSql supplies the
     * offset that imports adds to child foreign keys.
     */
    private DelReadXml rXml = new DelReadXml();

    /**
     * Used by imports to unpack the archive; extracts builds its own local DelZip instead.
     */
    private DelZip zip = new DelZip();
    /**
     * Properties loaded most recently by getPath, extractData or importData; static, so one load
     * replaces it for every instance.
     */
    private static Properties p;
    /**
     * Directory from EXTRACTPATH, assigned only in extractData and importData, so extracts and
     * imports depend on one of those having run first.
     */
    private static String dataPath;

    public void finalize() {
        pub = null;
        wXml = null;
        rXml = null;
        zip = null;
    }
    /**
     * Config file name resolved under the class root by getPath(); replaced by setXml and by any
     * non-null confXml passed to the static methods, so later calls that pass null reuse the last
     * name given.
     */
    private static String EXTRACTXML="dbExtract.xml";
    /**
     * 设置配置文件名
     * 
     * @param xml
     */
    public static void setXml(String xml) {
        // Changes the file parsed by getPath() and every config reader below, for all instances.
        EXTRACTXML = xml;
    }
    /**
     * 根据配置文件取得抽取路径
     * 
     * @param confXml
     * @return
     */
    public static String getPath(String confXml) {
        // A null argument keeps the current name; a non-null one replaces it globally before
        // loading.
        if (confXml == null)
            confXml=EXTRACTXML;
        else 
            EXTRACTXML=confXml;
        // Reloads the properties on every call and replaces the shared p as a side effect.
        p = DelOppConf
                .readFromXML(org.solletra.DelPublic.getClassRoot() + confXml);
        return p.getProperty("EXTRACTPATH");
    }

    /**
     * Returns "SUC" on success or the exception's toString on failure; errors inside the try are
     * printed and not rethrown, and the transaction is closed either way.
     */
    public final static String extractData(String confXml, String fileName,
            Map varMap) {
        if (confXml == null)
            confXml=EXTRACTXML;
        else 
            EXTRACTXML=confXml;
        p = DelOppConf
                .readFromXML(org.solletra.DelPublic.getClassRoot() + confXml);
        dataPath = p.getProperty("EXTRACTPATH");
        // MAXROW must be present and numeric; otherwise Integer.valueOf throws
        // NumberFormatException here, outside the try, so the caller receives the exception
        // instead of an error string.
        Config.maxRow = Integer.valueOf(p.getProperty("MAXROW"))
                .intValue();
        Config.AutoIncrease = p.getProperty("AUTOINCREASE");
        // A null varMap is replaced by a new HashMap, which is then the one passed on.
        varMap = initMap(varMap);

        DelExtract del = new DelExtract();
        // The transaction lives only for this call and is closed in the finally block.
        DBTransaction tran = new DBTransaction(false);
        try {
            del.setTransaction(tran);
            del.extracts(fileName, varMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.toString();
        } finally {
            tran.close();
        }
        return "SUC";
    }

    /**
     * 在varMap中加入一些通用元素后导入数据
     * 
     * @param confXml
     * @param fileName
     * @param varMap
     * @return
     */
    public final static String importData(String confXml, String fileName,
            Map varMap) {
        // Same preparation as extractData; after the assignment below EXTRACTXML equals confXml,
        // so either name loads the same file.
        if (confXml == null)
            confXml=EXTRACTXML;
        else 
            EXTRACTXML=confXml;
        p = DelOppConf
                .readFromXML(org.solletra.DelPublic.getClassRoot() + EXTRACTXML);
        dataPath = p.getProperty("EXTRACTPATH");
        Config.maxRow = Integer.valueOf(p.getProperty("MAXROW"))
                .intValue();
        Config.AutoIncrease = p.getProperty("AUTOINCREASE");
        varMap = initMap(varMap);

        DelExtract del = new DelExtract();
        // On any failure rollback is called before the finally block closes the transaction.
        DBTransaction tran = new DBTransaction(true);
        try {
            del.setTransaction(tran);
            // confXml may still be null here; imports then falls back to EXTRACTXML through
            // getPath(confXml).
            del.imports(fileName, varMap, confXml);
        } catch (Exception ex) {
            tran.rollback();
            ex.printStackTrace();
            return ex.toString();
        } finally {
            tran.close();
        }
        return "SUC";
    }
    
    /**
     * Adds "less" and "more" mapped to "<" and ">", letting config text that passes through
     * replace produce characters that are awkward to write inside XML. The caller's map is changed
     * in place and existing entries with these keys are overwritten.
     */
    public static Map initMap(Map varMap){
        if (varMap==null)
            varMap = new HashMap();
        varMap.put("less", "<");
        varMap.put("more", ">");
        return varMap;
    }

    /**
     * @param fileName
     *            String:输出的压缩文件名
     * @param varMap
     *            Map:变量数据
     * @throws java.lang.Exception
     */
    private void extracts(String fileName, Map varMap) throws Exception {
        int maxRowCount = 0, maxConfCount = 0;
        String tabOrder = "";

        // pub must share this transaction before getMain's tables are queried.
        pub.setTransaction(tranc);
        // getMain prints and swallows its own errors, so an unreadable config arrives here as an
        // empty collection and raises this exception.
        Collection coll = getMain(varMap);
        if (coll == null || coll.size() < 1)
            throw new Exception("得不到数据库中的表");
        // Creates the output directory, parents included, before any table is written.
        File f_path = new File(dataPath);
        if (!f_path.exists())
            f_path.mkdirs();
        Iterator it = coll.iterator();
        while (it.hasNext()) {
            Map map = (Map) it.next();
            String enname = (String) map.get("table");
            String sql = (String) map.get("sql");
            Debug.prtOut("extract--"+enname+": limit="+map.get("limit"));
            ResultSet rs = null;
            // A table with a limit entry is read in pages; without one, its configured sql runs
            // once.
            if (map.get("limit") != null) {
                maxRowCount = pub.getMaxCount(enname);
                maxConfCount = Integer.valueOf((String) map.get("limit"))
                        .intValue();
                // Example: 250 rows with limit "100" gives 250/100+1 = 3 pages at offsets 0, 100
                // and 200; with exactly 200 rows pages is still 3 and the last offset is 200. A
                // limit of "0" throws ArithmeticException.
                int pages = maxRowCount / maxConfCount + 1;
                Debug.prtOut("pages = " + pages);
                try {
                    for (int i = 0; i < pages; i++) {
                        // The third argument receives the page size maxConfCount, not an end row.
                        rs = getRS(enname, i * maxConfCount, maxConfCount,
                                (String) map.get("orderby"));
                        // The page index i is passed along with the table name and directory.
                        wXml.write(rs, enname, dataPath, i);
                    }
                } catch (Exception ex) {
                    // Wraps the failure so the current table stops and extractData reports it.
                    throw new Exception(ex);
                }
            } else {
                // Whole result of the configured sql, written without a page index.
                rs = pub.setRsBySql(sql);
                wXml.write(rs, enname, dataPath);
            }
            // Only drops the reference; closing is left to pub.
            rs = null;
        }
        DelZip zip = new DelZip();
        // Packs the whole dataPath directory into fileName once every table has been written.
        zip.zip(dataPath, fileName);
        zip = null;
    }

    /**
     * Delegates to pub; the toRow argument carries a row count, as extracts passes it.
     */
    private ResultSet getRS(String table, int fromRow, int toRow, String order)
            throws Exception {
        return pub.setResultSet(table, fromRow, toRow, order);
    }

    
    /**
     * @param fileName
     *            String:输出的压缩文件名
     * @param varMap
     *            Map:变量数据
     * @throws java.lang.Exception
     */
    private void extracts2(String fileName, Map varMap) throws Exception {
        // Like extracts but without paging: each configured sql runs once, then the statements and
        // the transaction itself are closed before zipping, so this instance's transaction cannot
        // be reused afterwards.
        pub.setTransaction(tranc);
        Collection coll = getMain(varMap);
        if (coll == null || coll.size() < 1)
            throw new Exception("得不到数据库中的表");

        File f_path = new File(dataPath);
        if (!f_path.exists())
            f_path.mkdirs();

        Iterator it = coll.iterator();
        while (it.hasNext()) {
            Map map = (Map) it.next();
            String enname = (String) map.get("table");
            String sql = (String) map.get("sql");
            Debug.prtOut("alex:extract--" + enname + "=" + sql);
            try {
                ResultSet rs = pub.setRsBySql(sql);
                wXml.write(rs, enname, dataPath);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new Exception(ex);
            }

        }
        release();
        tranc.close();

        zip.zip(dataPath, fileName);
    }

    /**
     * @param fileName
     *            String
     * @param varMap
     *            Map
     * @throws java.lang.Exception
     */
    private void imports(String fileName, Map varMap, String confXml) throws Exception {
        // Both helpers must share the transaction, so inserts, child updates and the
        // restore/update SQL all run in the one transaction that importData may roll back.
        pub.setTransaction(tranc);
        rXml.setTransaction(tranc);
        // One map per row with a main element, each carrying its child tables under the key "sub".
        Collection coll = getMainAndSub(varMap);
        if (coll == null || coll.size() < 1)
            throw new Exception("得不到数据库中的表");
        //删除之前的残留文件
        org.solletra.DelPublic.delCurDir(getPath(confXml), ".xml");
        zip.unZip(dataPath, fileName);
        Debug
                .prtOut("开始解压：dataPath=" + dataPath + ";fileName=" + fileName);

        //判断Zip包中的XML文件是否与配置的一致
        Iterator it = coll.iterator();
        // Every configured main table must have its XML file in the unpacked archive; a missing
        // one aborts before any SQL runs.
        while (it.hasNext()) {
            Map mainMap = (Map) it.next();
            String enname = (String) mainMap.get("table");
            File f = new File(dataPath + "/" + enname + ".xml");
            if (!f.exists())
                throw new Exception("该恢复的包中缺少表" + enname + ",请确定其合法性!");
        }

        //字段默认值
        Map defValMap = null;
        // Keys are lower-cased column names, values come from the defval queries.
        defValMap = getDefColValue(varMap);
        //初始化sql
        getInitSql(varMap);

        it = coll.iterator();
        while (it.hasNext()) {
            Map mainMap = (Map) it.next();
            String enname = (String) mainMap.get("table");
            String pk = (String) mainMap.get("pk");
            Collection tables = null;
            try {
                //先查询表的一行
                pub.setRsBySql("select * from " + enname + " limit 1");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new Exception(ex);
            }
            try {
                // The collection returned here is passed to createInsertSql as its tables
                // argument.
                tables = pub.getElements(enname);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new Exception(ex);
            }
            try {
                long[] iData = rXml.createInsertSql(tables, enname, dataPath,
                        pk, defValMap);
                // Child keys are shifted only when createInsertSql returned data and pk is
                // non-empty and not the text "null", which config text may hold literally.
                if (iData != null && pk != null && !pk.equals("")
                        && !pk.equalsIgnoreCase("null")) {
                    Collection subs = (Collection) mainMap.get("sub");
                    if (subs != null && subs.size() >= 1) {
                        Iterator it2 = subs.iterator();
                        while (it2.hasNext()) {
                            Map subMap = (Map) it2.next();
                            // Each child entry supplies table, fk and an optional where clause;
                            // iData[0] is the offset applied.
                            updSubTable(varMap, (String) subMap.get("table"),
                                    (String) subMap.get("fk"), (String) subMap
                                            .get("where"), iData, tranc);
                        }
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
                // Rethrows with the table name so importData's rollback and message name where
                // loading stopped.
                throw new Exception("装载" + enname + "出错！", ex2);
            }

            // Closes the statement and result set before the next table.
            release();
        }
        // Update statements run only after every table has been loaded.
        execFinal(varMap);
        //删除一级目录下的.zip,.jar, .rar文件
        org.solletra.DelPublic.delCurDir(getPath(confXml), ".zip");
        // Also reloads p on each call, like the line above.
        org.solletra.DelPublic.delCurDir(getPath(confXml), ".jar");
        org.solletra.DelPublic.delCurDir(getPath(confXml), ".rar");
        //删除解压出的xml文件
        org.solletra.DelPublic.delCurDir(getPath(confXml), ".xml");
        rXml.finalize();
    }
    /**
     * Runs only the exec statements of the file at path confXml, used as given rather than under
     * the class root; setTransaction must be called first because tranc is handed to both helpers.
     */
    public void imports(Map varMap, String confXml) throws Exception {
        pub.setTransaction(tranc);
        rXml.setTransaction(tranc);
        execSql(varMap, confXml);
    }

    /**
     * Shifts the foreign key of matching child rows by iData[0]. Example: table order_item, fk
     * order_id, offset 1000, where "status=1" gives "update order_item set order_id=order_id+1000
     * where 1=1 and (status=1)". The "where 1=1" lets the optional clause always be appended with
     * "and".
     */
    private void updSubTable(Map varMap, String table, String fk, String where,
            long[] iData, DBTransaction tranc) throws Exception {
        //where子句中可能含有变量
        String whereSql = "";
        // The where text is substituted against varMap only when non-empty; otherwise every row of
        // the child table is shifted.
        if (!org.solletra.DelPublic.isNull(where))
            whereSql = " and (" + replace(where, varMap) + ")";
        StringBuffer sql = new StringBuffer();
        sql.append("update ");
        sql.append(table);
        sql.append(" set ");
        sql.append(fk);
        sql.append("=");
        sql.append(fk);
        sql.append("+");
        sql.append(iData[0]);
        sql.append(" where 1=1");
        try {
            tranc.executeUpdate(sql.toString() + whereSql);
            Debug.prtOut("alex:更新从表--"+sql.toString() + whereSql);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("更新从表sql出错["+sql.toString() + whereSql+"]", e);
        }
        tranc.closeStmt();
    }

    /**
     * Called after each table so statements and result sets do not pile up across tables.
     */
    private void release() {
        pub.closeRsPsp();
        tranc.closeStmt();
    }

    /**
     * Built fresh on each call, so a changed EXTRACTXML takes effect in every config reader.
     */
    private String getPath() {
        return org.solletra.DelPublic.getClassRoot() + EXTRACTXML;
    }

    /**
     * @return Collection
     */
    public final Collection getMain(Map varMap) {
        SAXBuilder sb = new SAXBuilder();
        Collection coll = new ArrayList();
        try {
            Document doc = sb.build(new File(getPath()));
            Element root = doc.getRootElement();
            List rows = root.getChildren();
            List mains = null, ends = null;
            for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
                //第二层，分为main,sub.
                Element row = (Element) iter1.next();
                mains = row.getChildren();
                for (Iterator iter2 = mains.iterator(); iter2.hasNext();) {
                    Element main = (Element) iter2.next();
                    if (!main.getName().equalsIgnoreCase("main"))
                        break;
                    ends = main.getChildren();
                    Map map = new HashMap();
                    for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
                        Element end = (Element) iter3.next();
                        map.put(end.getName(), replace(end.getText(), varMap));
                    }
                    coll.add(map);
                }
            }
            return coll;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coll;
    }

    /**
     * 主表在前，从表在后
     * 
     * @return Collection:表集合
     */
    public final Collection getMainAndSub(Map varMap) throws Exception {
        SAXBuilder sb = new SAXBuilder();
        Collection mainColl = new ArrayList();
        Collection subColl = null;
        Map mainMap = null;
        Map subMap = null;
        try {
            Document doc = sb.build(new File(getPath()));
            Element root = doc.getRootElement();
            List rows = root.getChildren();
            List row = null, ends = null, subrow = null;
            for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
                Element rowEle = (Element) iter1.next();
                row = rowEle.getChildren();
                // Reset per row so a row without main adds no entry.
                mainMap = null;
                for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
                    //第二层，分主表key,从表row
                    Element mainOrSub = (Element) iter2.next();
                    if (mainOrSub.getName().equalsIgnoreCase("main")) {
                        ends = mainOrSub.getChildren();
                        mainMap = new HashMap();
                        for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
                            Element end = (Element) iter3.next();
                            mainMap.put(end.getName(), replace(end.getText(),
                                    varMap));
                        }
                    }
                    if (mainOrSub.getName().equalsIgnoreCase("sub")) {
                        //第三层从表集合，分key,row
                        subrow = mainOrSub.getChildren();
                        // Each child of sub is one child table whose own children become a map
                        // such as table, fk and where.
                        subColl = new ArrayList();
                        for (Iterator iter3 = subrow.iterator(); iter3.hasNext();) {
                            Element subs = (Element) iter3.next();
                            //第四层，分table, pk   
                            ends = subs.getChildren();
                            subMap = new HashMap();
                            for (Iterator iter4 = ends.iterator(); iter4
                                    .hasNext();) {
                                Element end = (Element) iter4.next();
                                subMap.put(end.getName(), replace(
                                        end.getText(), varMap));
                            }
                            subColl.add(subMap);
                        }
                    }
                }
                if (mainMap != null) {
                    // The value under "sub" is null when the row has no sub element.
                    mainMap.put("sub", subColl);
                    mainColl.add(mainMap);
                    // Cleared so the next row does not inherit these child tables.
                    subColl = null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return mainColl;
    }

    /**
     * 执行配置中update节点下的sql
     * 
     * @return Collection
     */
    public final Collection execFinal(Map varMap) throws Exception {
        SAXBuilder sb = new SAXBuilder();
        Collection finalColl = new ArrayList();
        String sql = null;
        try {
            Document doc = sb.build(new FileInputStream(getPath()));
            Element root = doc.getRootElement();
            List rows = root.getChildren();
            List row = null, ends = null;
            for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
                Element rowEle = (Element) iter1.next();
                row = rowEle.getChildren();
                for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
                    //第二层，分主表key,从表row
                    Element mainOrSub = (Element) iter2.next();
                    if (mainOrSub.getName().equalsIgnoreCase("update")) {
                        ends = mainOrSub.getChildren();
                        for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
                            Element end = (Element) iter3.next();
                            sql = replace(end.getText(), varMap);
                            finalColl.add(sql);
                            getTransaction().executeUpdate(sql);
                            getTransaction().closeStmt();
                            Debug.prtOut("alex:执行初始化sql--"+end.getName()+":"+end.getText()+"; sql="+sql);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("执行初始化sql出错，"+sql, e);
        }
        return finalColl;
    }

    /**
     * 执行配置中restore节点下的初始化sql
     * 
     * @return Collection
     */
    public final Collection getInitSql(Map varMap) throws Exception {
        SAXBuilder sb = new SAXBuilder();
        Collection initColl = new ArrayList();
        String sql = null;
        try {
            Document doc = sb.build(new FileInputStream(getPath()));
            Element root = doc.getRootElement();
            List rows = root.getChildren();
            List row = null, ends = null;
            for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
                Element rowEle = (Element) iter1.next();
                row = rowEle.getChildren();
                for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
                    //第二层，分主表key,从表row
                    Element mainOrSub = (Element) iter2.next();
                    if (mainOrSub.getName().equalsIgnoreCase("restore")) {
                        ends = mainOrSub.getChildren();
                        for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
                            Element end = (Element) iter3.next();
                            sql = replace(end.getText(), varMap);
                            initColl.add(sql);
                            getTransaction().executeUpdate(sql);
                            getTransaction().closeStmt();
                            Debug.prtOut("alex:执行初始化sql--"+end.getName()+":"+end.getText()+"; sql="+sql);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("执行初始化sql出错，"+sql, e);
        }
        return initColl;
    }

    /**
     * Unlike the readers above, exec elements sit directly under the root, and the file path is
     * used as given; the executed strings are collected but not returned.
     */
    public final void execSql(Map varMap, String file) throws Exception {
        SAXBuilder sb = new SAXBuilder();
        Collection execColl = new ArrayList();
        String sql = null;
        try {
            Document doc = sb.build(new FileInputStream(file));
            Element root = doc.getRootElement();
            List rows = root.getChildren();
            List row = null, ends = null;
            for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
                Element mainOrSub = (Element) iter1.next();
                if (mainOrSub.getName().equalsIgnoreCase("exec")) {
                    ends = mainOrSub.getChildren();
                    for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
                        Element end = (Element) iter3.next();
                        sql = replace(end.getText(), varMap);
                        execColl.add(sql);
                        getTransaction().executeUpdate(sql);
                        getTransaction().closeStmt();
                        Debug.prtOut("alex:执行初始化sql--"+end.getName()+":"+end.getText()+"; sql="+sql);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("执行初始化sql出错，"+sql, e);
        }
    }

    /**
     * 取得字段默认值
     * 
     * @return Map
     */
    public final Map getDefColValue(Map varMap) throws Exception {
        SAXBuilder sb = new SAXBuilder();
        Map map = new HashMap();
        String defval = null;
        try {
            Document doc = sb.build(new FileInputStream(getPath()));
            Element root = doc.getRootElement();
            List rows = root.getChildren();
            List row = null, ends = null;
            for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
                //第一层:oppconf
                Element rowEle = (Element) iter1.next();
                row = rowEle.getChildren();
                for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
                    //第二层，分主表key,从表row
                    Element mainOrSub = (Element) iter2.next();
                    if (mainOrSub.getName().equalsIgnoreCase("defval")) {
                        ends = mainOrSub.getChildren();
                        for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
                            Element end = (Element) iter3.next();
                            defval = replace(end.getText(), varMap);
                            String col = end.getName();
                            // init() runs before every dao lookup.
                            init();
                            Uvo uvo = dao.findByPrimarySql(defval);
                            map.put(col.toLowerCase(), uvo.getString(col));
                            Debug.prtOut("alex:初始化字段与值--"+col+"=="+uvo.getString(col));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("初始化字段值的sql="+defval, e);
        }
        return map;
    }

    /**
     * A null map returns the text unchanged; otherwise ScriptUtil evaluates it against the map.
     * The map must be a HashMap or subclass, or the cast throws ClassCastException, which is not
     * caught here.
     */
    private String replace(String str, Map varMap) throws Exception {
        if (varMap == null)
            return str;
        ScriptUtil scriptutil = new ScriptUtil();
        try {
            str = scriptutil.runString(str, (HashMap) varMap);
        } catch (ELException ex) {
            ex.printStackTrace();
            throw new Exception(ex);
        }
        return str;
    }

    /**
     * @param coll
     */
    private void _printMainTableInfo(Collection coll) {
        if (coll == null || coll.size() < 1)
            return;

        Iterator it = coll.iterator();
        while (it.hasNext()) {
            Map map = (Map) it.next();
            Debug.prtOut("table=" + map.get("table") + "\n" + "pk="
                    + map.get("pk") + "\n" + "sql=" + map.get("sql") + "\n");

        }
    }

    /**
     * Debug dump of getMainAndSub's result; the return inside the loop ends the whole dump at the
     * first main table that has no child tables.
     */
    private void _printMainSubInfo(Collection coll) {
        if (coll == null || coll.size() < 1)
            return;

        Iterator it = coll.iterator();
        while (it.hasNext()) {
            Map map = (Map) it.next();
            Debug.prtOut("table=" + map.get("table") + "\n" + "pk="
                    + map.get("pk") + "\n" + "sql=" + map.get("sql") + "\n");
            Collection subs = (Collection) map.get("sub");
            if (subs == null || subs.size() < 1)
                return;
            Iterator it2 = subs.iterator();
            while (it2.hasNext()) {
                // The loop variable is reused for each child entry.
                map = (Map) it2.next();
                Debug.prtOut("table=" + map.get("table") + "\n" + "fk="
                        + map.get("fk") + "\n");
            }
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        // Sample run with debug output on and fixed variables; extractData opens and closes its
        // own transaction, separate from the one set on ext here.
        org.util.Debug.DEBUG = true;

        DelExtract ext = new DelExtract();
        DBTransaction tranc = new DBTransaction(false);
        ext.setTransaction(tranc);
        Map varMap = new HashMap();
        varMap.put("ProjectId", "2006071118");
        varMap.put("ParentTaskID", "0");
        varMap.put("Level", "1");
        extractData("PolicyExtract.xml", "policy_alex.zip", varMap);
        tranc.close();
    }

}

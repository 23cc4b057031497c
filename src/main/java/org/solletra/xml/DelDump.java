/*
 * Backs up, restores and clears a database through static entry points. The static block loads
 * dbDump.xml into map and copies the dump path, table list, auto-increase setting and row limit
 * into Config. backupDB runs the init SQL, writes every table to XML files under dumpPath, paging
 * tables that have a table section in the config, then zips that folder into the given file.
 * restoreDB empties every table, unpacks the archive into dumpPath and replays each table's XML as
 * inserts. Each entry point opens its own DBTransaction and returns "SUC" or the exception text.
 */
package org.solletra.xml;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.db.DBTransaction;
import org.solletra.DelZip;
import org.solletra.IDelegate;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.util.Config;
import org.util.Debug;

/**
 * 此类用于备份还原数据库的工具
 */
public class DelDump extends IDelegate
{
    /**
     * Helper for table lists, row counts, result sets and clearing; backup and restore give it
     * this delegate's transaction when it has none.
     */
    private DelPublic pub=new DelPublic();
    private DelWriteXml wXml=new DelWriteXml();
    private DelReadXml rXml=new DelReadXml();
    private DelZip zip=new DelZip();

    /**
     * Filled by readFromXML. Keys are table names for paging settings, "initsql" for a Collection
     * of SQL strings, and element names for plain settings.
     */
    public static HashMap map;
    /**
     * Folder that backup writes XML files into before zipping, and that restore unpacks into.
     */
    public static String dumpPath;
    private final static String DUMPXML="dbDump.xml";
    //====================================================
    /**
     * 类需要的静态资源
     */
    static
    {
        //读取导出导入数据库的配置信息
        readFromXML(org.solletra.DelPublic.getClassRoot()+DUMPXML);
        // This runs once when the class loads. A missing or malformed config file, or a missing
        // TABLES or MAXROW entry, throws here and leaves the class unusable with
        // ExceptionInInitializerError, whose cause names the fault.
        dumpPath=(String)map.get("DUMPPATH");
        // TABLES is comma-separated, so "a,b" becomes {"a","b"}.
        Config.tables=((String)map.get("TABLES")).split(",");
        Config.AutoIncrease=(String)map.get("AUTOINCREASE");
        // MAXROW must parse as an integer, or class loading fails.
        Config.maxRow=Integer.valueOf((String)map.get("MAXROW"));
    }
    //=====================================================
    public static String getPath()
    {
        // null if the config had no DUMPPATH element.
        return dumpPath;
    }
    //=====================================================
    /**
     * 读取导出导入数据库的配置信息
     */
    public final static void readFromXML(String path)
    {
        //创建一个解析器
        SAXBuilder builder=new SAXBuilder();
        //不解析外部实体
        builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        Collection initSqls=new ArrayList();
        // map is replaced on each call, so a second call discards the entries from the first.
        map=new HashMap();
        try
        {
            //得到Document对象
            Document doc=builder.build(new File(path));
            //获取根元素
            Element root=doc.getRootElement();
            //获取根结点的所有子元素 table
            List rootChildren=root.getChildren();
            List children=null;

            String sMapName=null;
            String sMapValue=null;
            Iterator iter=rootChildren.iterator();
            while(iter.hasNext())
            {
                Element section=(Element)iter.next();//table结点
                children=section.getChildren();//table结点的子节点

                //如果是表格参数配置
                if(section.getName().equals("table"))
                {
                    // Reset for each table section. Children other than name are joined with "|"
                    // in document order, so name t followed by id and 500 gives key t with value
                    // "id|500". backup splits that into its order argument and page size.
                    sMapValue="";
                    sMapName="";
                    for(Iterator itemIter=children.iterator();itemIter.hasNext();)
                    {
                        Element item=(Element)itemIter.next();
                        if(item.getName().equals("name"))
                        {
                            sMapName=item.getText();
                        }
                        else
                        {
                            sMapValue=sMapValue+"|"+item.getText();
                        }
                    }
                    // A table section with no child other than name leaves sMapValue empty, and
                    // substring(1) then throws. The catch below rethrows it, so the class does not
                    // load with the remaining sections unread.
                    map.put(sMapName,sMapValue.substring(1));
                }
                else if(section.getName().equals("initsql"))//如果是初始化sql配置
                {
                    // Every initsql section adds to the same list, so several sections run in
                    // document order.
                    for(Iterator itemIter=children.iterator();itemIter.hasNext();)
                    {
                        Element item=(Element)itemIter.next();
                        initSqls.add(item.getText());
                    }
                    map.put("initsql",initSqls);
                }
                else //如果是初始化其它配置
                {
                    // Plain settings such as DUMPPATH, TABLES, AUTOINCREASE and MAXROW come from
                    // this branch; a repeated element name keeps the last text.
                    for(Iterator itemIter=children.iterator();itemIter.hasNext();)
                    {
                        Element item=(Element)itemIter.next();
                        map.put(item.getName(),item.getText());
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Rethrowing as a RuntimeException makes the static initializer fail instead of going
            // on with a partial map.
            throw new RuntimeException(e);
        }

    }
    //====================================================
    /**
     * 备份数据库
     */
    public final static String backupDB(String fileName)
    {
        // Each call builds a fresh instance, so the transaction setup inside backup happens once
        // per call.
        DelDump dump=new DelDump();
        DBTransaction tran=new DBTransaction(false);
        try
        {
            dump.setTransaction(tran);
            dump.backup(fileName);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The caller gets the exception's toString instead of "SUC"; the finally block closes
            // the transaction in either case.
            return ex.toString();
        }
        finally
        {
            tran.close();
        }
        return "SUC";
    }
    //====================================================
    /**
     * 还原数据库
     */
    public final static String restoreDB(String fileName)
    {
        DelDump dump=new DelDump();
        // Commit is called only after every table has loaded, and rollback is called on any
        // failure before the transaction is closed.
        DBTransaction tran=new DBTransaction(true);
        try
        {
            dump.setTransaction(tran);
            dump.restore(fileName);
            tran.commit();
        }
        catch(Exception ex)
        {
            tran.rollback();
            ex.printStackTrace();
            return ex.toString();
        }
        finally
        {
            tran.close();
        }
        return "SUC";
    }
    //====================================================
    /**
     * 清空数据库
     */
    public final static String clearDB()
    {
        DelPublic pub=new DelPublic();
        DBTransaction tran=new DBTransaction(true);
        try
        {
            pub.setTransaction(tran);
            pub.clearData();
        }
        catch(Exception ex)
        {
            tran.rollback();
            ex.printStackTrace();
            return ex.toString();
        }
        finally
        {
            tran.close();
        }
        return "SUC";
    }
    //====================================================
    /**
     * 备份数据库
     */
    private void backup(String fileName) throws Exception
    {
        String enname=null;

        if(pub.getTransaction()==null)
        {
            pub.setTransaction(getTransaction());
        }

        //初始化表信息
        String[] types={"TABLE"};
        // "%" matches every table name, and the types array limits the results to ordinary tables.
        Collection tables=pub.getTables(null,"%",types);//得到事物连接中的所有表格名称

        // The init SQL runs before any table is read.
        execInitSql((Collection)DelDump.map.get("initsql"));//执行初始化sql

        File f_path=new File(dumpPath);//备份路径
        if(!f_path.exists()) f_path.mkdirs();//如果备份路径不存在 生成

        // An empty table list aborts the backup before any XML is written.
        if(tables==null||tables.size()<1) throw new Exception("得不到数据库中的表");
        Iterator it=tables.iterator();

        int maxRowCount=0;//总共多少条
        int maxConfCount=0;//每个xml内包含多少条

        //=======================================================================
        while(it.hasNext())
        {
            enname=(String)it.next();

            // Only tables named in a table section are paged; every other table is dumped from a
            // single result set.
            if(DelDump.map.get(enname)!=null)//如果需要分页备份
            {
                String[] confTable=((String)DelDump.map.get(enname)).split("\\|");
                maxRowCount=pub.getMaxCount(enname);
                maxConfCount=Integer.valueOf(confTable[1]).intValue();

                ResultSet rs=null;
                // Pages run from 0 to maxRowCount/maxConfCount inclusive. For example, 250 rows
                // with a page size of 100 give pages 0, 1 and 2 at offsets 0, 100 and 200, each
                // written with its page index i.
                for(int i=0;i<((maxRowCount/maxConfCount)+1);i++)//生成表格内容
                {
                    // The parameter named toRow receives the page size, maxConfCount, not an end
                    // row.
                    rs=getRS(enname,i*maxConfCount,maxConfCount,confTable[0]);//得到结果集
                    wXml.write(rs,enname,dumpPath,i);
                }
            }
            else //就用老方法备份
            {
                ResultSet rs=getRS(enname);//得到结果集
                wXml.write(rs,enname,dumpPath);
            }
            // The result set and statement are closed after each table, so they do not pile up
            // across tables.
            release();
        }
        // Runs only after every table has been written to dumpPath.
        zip.zip(dumpPath,fileName);
    }
    //=====================================================
    /**
     * 从文件恢复数据库
     */
    private void restore(String fileName) throws Exception
    {
        String enname=null;

        if(pub.getTransaction()==null)
        {
            pub.setTransaction(getTransaction());
        }
        if(rXml.getTransaction()==null)
        {
            rXml.setTransaction(getTransaction());
        }

        String[] types={"TABLE"};
        Collection tables=pub.getTables(null,"%",types);
        // Checked before clearing, so an empty list stops the restore with nothing deleted.
        if(tables==null||tables.size()<1) throw new Exception("得不到数据库中的表");

        // Every table is emptied before the inserts, so restored rows do not meet rows already
        // present.
        pub.clearData(tables);//清空数据库
        // Old .xml files are removed first, so only files from this archive are read.
        // org.solletra.DelPublic here is a different class from the DelPublic type of the pub field.
        org.solletra.DelPublic.delCurDir(dumpPath,".xml");//清空备份路径下的所有.xml文件

        zip.unZip(dumpPath,fileName);//解压fileName到dumpPath
        Iterator it=tables.iterator();
        while(it.hasNext())
        {
            enname=(String)it.next();
            System.err.println(enname);//输出进度
            // The returned result set is discarded; pub.getElements then reads the same table.
            getRS(enname);
            Collection coll=pub.getElements(enname);
            rXml.createInsertSql(coll,enname,dumpPath,null,null); //按表的字段生成insert语句
            release();
        }
        rXml.finalize();
        // Removes the unpacked XML again, so dumpPath holds none after a successful restore.
        org.solletra.DelPublic.delCurDir(dumpPath,".xml");
    }
    //===========================================================================
    /**
     * 执行初始化sql
     */
    public final void execInitSql(Collection sqlColl) throws Exception
    {
        // Each statement is executed and closed before the next one runs. A failing SQL stops the
        // loop, and its exception propagates out of backup.
        String sql=null;
        Iterator iter=sqlColl.iterator();
        while(iter.hasNext())
        {
            sql=(String)iter.next();
            getTransaction().executeUpdate(sql);
            getTransaction().closeStmt();
            Debug.prtOut("initsql--"+sql);
        }
    }
    //===========================================================================
    private ResultSet getRS(String table) throws Exception
    {
        return pub.setResultSet(table);
    }
    //===========================================================================
    private ResultSet getRS(String table,int fromRow,int toRow,String order) throws Exception
    {
        return pub.setResultSet(table,fromRow,toRow,order);
    }
    //===========================================================================
    private void release()
    {
        pub.closeRsPsp();
        getTransaction().closeStmt();
    }
    //===========================================================================
    public void finalize()
    {
        // After this, backup and restore would meet null helpers.
        pub=null;
        wXml=null;
        rXml=null;
        zip=null;
    }
    //============================================================================
    public static void test()
    {
        // Runs three fixed statements on p_policytype in one transaction and commits only if all
        // of them succeed.
        DBTransaction tran = new DBTransaction(true);
        try
        {
            String sql="truncate table p_policytype";
            tran.executeUpdate(sql);
            tran.closeStmt();

            sql="delete from p_policytype where id=2";
            tran.executeUpdate(sql);
            tran.closeStmt();

            sql="insert into p_policytype(id) values(1)";
            tran.executeUpdate(sql);
            tran.closeStmt();

            tran.commit();
        }
        catch(Exception ex)
        {
            tran.rollback();
            ex.printStackTrace();
        }
        finally
        {
            tran.close();
        }
    }
    //============================================================================
    public static void main(String[] args)
    {
        long startTime=System.currentTimeMillis();//开始时间
        restoreDB("数据库asdb_20061124.zip");
        // Integer division gives whole seconds, so 4500 ms prints as 4.
        long elapsed=(System.currentTimeMillis()-startTime)/1000;//跑完之后的时间
        
        Debug.prtOut("共耗时："+elapsed+"秒");

    }
}

/*
 * Runs an online upgrade of a web application and its database, plus a lock-count upgrade, all
 * under the web root's help folder. The version check reads two remote readme texts, and download
 * saves help/update.jar. validate unzips that jar into help/update, upgradeProgram copies the
 * extracted tree over the web root and database folder, upgradeDB loads data.zip through a shared
 * transaction, and clean deletes help/update. Table import and export are driven by
 * help/update/data.xml, whose row elements hold main, sub, defval, restore and update sections.
 * Lock upgrades first fetch help/lock.jar, then decrypt and check an entry inside it before
 * writing a new user count.
 */
package org.solletra.help;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.db.DBTransaction;
import org.solletra.DelEncrypt;
import org.solletra.DelZip;
import org.solletra.IDelegate;
import org.solletra.JRockey2Opp;
import org.solletra.rule.ScriptUtil;
import org.solletra.xml.DelExtract;
import org.solletra.xml.DelOppConf;
import org.solletra.xml.DelPublic;
import org.solletra.xml.DelReadXml;
import org.solletra.xml.DelWriteXml;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.util.Config;
import org.util.Debug;
import org.vo.Uvo;

/**
 * Keeps paths, helper objects and the last compared versions as instance state, so one instance is
 * meant for a single upgrade run: release() drops the helpers at the end of an import or export.
 */
public class DelUpdatOnLine extends IDelegate {

	/**
	 * Filled only by compareVersion; both stay 0.0 until it has run successfully.
	 */
	private float oldVer, newVer;
	private DelPublic pub = new DelPublic();
	private DelWriteXml wXml = new DelWriteXml();
	private DelReadXml rXml = new DelReadXml();
	private DelZip zip = new DelZip();
	/**
	 * Working folder where table XML files are unpacked or written and where data.zip is zipped
	 * and unzipped; it sits inside help/update, so it exists only after validate has extracted the
	 * update jar.
	 */
	String dataPath = new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append(
			"help/update/data").toString();
	/**
	 * Config file read by dbImport, dbExport and every XML-section reader below; each reader
	 * parses it again on each call.
	 */
	String xmlFile = new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append(
			"help/update/data.xml").toString();

	/**
	 * Returns the string "true" when the server version is higher or a reload is flagged locally,
	 * "false" otherwise, and a readable error message when either readme cannot be fetched or
	 * parsed. reload() is evaluated only when the version test fails, because || short-circuits.
	 */
	public String compareVersion(String server, String client) {
		String serVer = null;
		String cliVer = null;
		try {
			serVer = readUrlContent(new StringBuffer().append(server).append("/readme.txt")
					.toString());
			cliVer = readUrlContent(new StringBuffer().append(client).append("/readme.txt")
					.toString());
			// Stored in fields so callers can show both numbers through getOldVer and getNewVer
			// after this call.
			newVer = getVersion(serVer);
			oldVer = getVersion(cliVer);
			if (newVer > oldVer || reload())
				return "true";
			else
				return "false";
		} catch (Exception e) {
			return "连接远程服务器出错，请检查本地网络！";
		}
	}

	/**
	 * Scans help/readme.txt for a line containing "reload" and reads the single character at index
	 * 7. For "reload=1" that is '1', so the result is true; for "reload=0" it is false. Any
	 * character other than '0' counts as true. A missing or unreadable file yields false.
	 */
	public boolean reload() {
		String txt = new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append(
				"help/readme.txt").toString();
		boolean reload = false;
		// Starts as "" rather than null so the loop body runs once before the first readLine; the
		// empty string never matches.
		String s = "";
		try {
			FileReader fr = new FileReader(txt);
			BufferedReader r = new BufferedReader(fr);
			while (s != null) {
				if (s.indexOf("reload") != -1) {
					reload = !"0".equals(s.substring(7, 8));
				}
				s = r.readLine();
			}
			r.close();
			return reload;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reload;
	}

	public float getOldVer() {
		return oldVer;
	}

	public float getNewVer() {
		return newVer;
	}

	/**
	 * Creates help/update if needed and unpacks help/update.jar into it. It returns false on any
	 * unzip error, and it needs download() to have saved the jar first.
	 */
	public boolean validate() {
		try {
			File updFile = new File(new StringBuffer().append(org.solletra.DelPublic.getWarPath())
					.append("help/update").toString());
			if (!updFile.exists())
				updFile.mkdir();
			zip.unZip(new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append("help")
					.toString(), "update.jar", new StringBuffer().append(
					org.solletra.DelPublic.getWarPath()).append("help/update").toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies everything extracted into help/update over the web root, then runs the
	 * database-folder copy. The result of upgradeDbServer is ignored, so a failed folder copy
	 * still reports true here.
	 */
	public boolean upgradeProgram() {
		try {
			org.solletra.DelPublic.copyDir2(new StringBuffer().append(org.solletra.DelPublic.getWarPath())
					.append("help/update").toString(), org.solletra.DelPublic.getWarPath());
			upgradeDbServer();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Works out the local database folder from the web root. For a war path "/app/webRoot/" the
	 * index of "webRoot" gives "/app/" plus "Database", so "/app/Database". Without "webRoot" in
	 * the path, the web root itself is used.
	 */
	public boolean upgradeDbServer() {
		try {
			String path = org.solletra.DelPublic.getWarPath();
			String fromPath = new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append(
					"help/update/Database").toString();
			int i = path.indexOf("webRoot");
			if (i != -1)
				path = new StringBuffer().append(path.substring(0, i)).append("Database")
						.toString();
			// 本地数据库目录与升级包中的数据库目录都存在时才拷贝
			if (new File(path).exists() && new File(fromPath).exists())
				org.solletra.DelPublic.copyDir2(fromPath, path);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Passes null so dbImport builds a fresh variable map through initMap.
	 */
	public boolean upgradeDB() {
		try {
			dbImport(null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Removes the whole help/update tree. It returns true even when deletion threw, so callers
	 * cannot detect a failed clean-up.
	 */
	public boolean clean() {
		try {

			org.solletra.DelPublic.delDir(new StringBuffer().append(org.solletra.DelPublic.getWarPath())
					.append("help/update").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Imports the tables packed in data.zip. MAXROW and AUTOINCREASE from data.xml are written
	 * into static Config fields first, so they affect every other user of Config. A missing MAXROW
	 * makes Integer.valueOf fail before any transaction opens.
	 */
	public void dbImport(Map varMap) throws Exception {
		Properties p = DelOppConf.readFromXML(xmlFile);
		Config.maxRow = Integer.valueOf(p.getProperty("MAXROW")).intValue();
		Config.AutoIncrease = p.getProperty("AUTOINCREASE");
		varMap = initMap(varMap);
		DBTransaction tran = new DBTransaction(true);
		try {
			// Registers the transaction on this delegate; getInitSql and execFinal reach it
			// through getTransaction(), so this must precede imports().
			setTransaction(tran);
			this.imports("data.zip", varMap, tran);
			release();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Undo all statements already run, then rethrow so upgradeDB can report false; the
			// finally block closes the transaction in both paths.
			tran.rollback();
			throw ex;
		} finally {
			tran.close();
		}
	}

	/**
	 * Mirror of dbImport that writes tables into data.zip. It does not call setTransaction on this
	 * object because extracts only uses pub. Errors are printed and swallowed, so the caller gets
	 * no signal of failure.
	 */
	public void dbExport(Map varMap) {
		Properties p = DelOppConf.readFromXML(xmlFile);
		Config.maxRow = Integer.valueOf(p.getProperty("MAXROW")).intValue();
		Config.AutoIncrease = p.getProperty("AUTOINCREASE");
		varMap = initMap(varMap);
		DBTransaction tran = new DBTransaction(false);
		try {
			this.extracts("data.zip", varMap, tran);
			release();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			tran.close();
		}
	}
	/**
	 * Runs a DelExtract import against data.xml in its own transaction, rolling back and
	 * rethrowing a wrapped exception on failure.
	 */
	private void execSql1() throws Exception {
		DelExtract ext = new DelExtract();
		Map varMap = new HashMap();
		String EXTRACTXML = xmlFile;
		DelExtract.initMap(varMap);
		DBTransaction tranc = new DBTransaction(false);
		try {
			ext.setTransaction(tranc);
			ext.imports(varMap, EXTRACTXML);
		} catch (Exception ex) {
			tranc.rollback();
			ex.printStackTrace();
			throw new Exception(ex);
		} finally {
			tranc.close();
		}
	}

	/**
	 * Saves the resource at urlStr as help/update.jar. It returns "true" on success, otherwise a
	 * message: the HTTP code for a non-200 reply, a short error for a truncated body, or the
	 * exception message. A URL that is not HTTP fails the cast and returns that exception's
	 * message.
	 */
	public String download(String urlStr) {
		try {
			String filePath = new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append(
					"help/update.jar").toString();
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			conn.connect();
			HttpURLConnection httpconn = (HttpURLConnection) conn;
			int httpStatusCode = httpconn.getResponseCode();
			if (httpStatusCode != HttpURLConnection.HTTP_OK) {
				Debug.prtOut(new StringBuffer().append("Connect to ").append(urlStr).append(
						" failed,return code:").append(httpStatusCode).toString());
				return new StringBuffer().append("连接到远程服务器").append(urlStr).append("失败,返回代码:")
						.append(httpStatusCode).toString();
			}
			// getContentLength is -1 when the server sends no length, which selects the
			// read-until-end branch below.
			int filelen = conn.getContentLength();
			InputStream is = conn.getInputStream();
			byte tmpbuf[] = new byte[1024];
			File savefile = new File(filePath);
			if (!savefile.exists())
				savefile.createNewFile();
			FileOutputStream fos = new FileOutputStream(savefile);
			int readnum = 0;
			if (filelen < 0) {
				while (readnum > -1) {
					readnum = is.read(tmpbuf);
					if (readnum > 0)
						fos.write(tmpbuf, 0, readnum);
				}
			} else {
				int readcount = 0;
				// Stops at the announced length or at end of stream. For a length of 3000 and
				// 1024-byte reads, the count goes 1024, 2048, 3000 and the loop exits.
				while (readcount < filelen && readnum != -1)
					if ((readnum = is.read(tmpbuf)) > 0) {
						fos.write(tmpbuf, 0, readnum);
						readcount += readnum;
					}
				// A stream that ended early leaves a partial jar, so it is deleted here to keep
				// validate() from unpacking it.
				if (readcount < filelen) {
					Debug.prtOut("download error");
					is.close();
					fos.close();
					savefile.delete();
					return "远程下载数据错误！";
				}
			}
			fos.flush();
			fos.close();
			is.close();
			return "true";
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * Returns the lock data as a map, or null when reading it throws.
	 */
	public Map getLockInfo() {
		try {
			return JRockey2Opp.readInfo();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the lock jar URL from the "IP" value of the first site entry in ptconfig.xml plus
	 * "/lock.jar", and saves it as help/lock.jar with the same length check as download(). It
	 * returns false on a non-200 reply, a truncated body or any exception, including the case
	 * where no site entry exists and the URL is null.
	 */
	public boolean downloadLockFile(Map oldMap) {
		try {
			String sysUi = (String) oldMap.get("sysUi");
			Collection sites = getAllSites();
			String mainSite = null;
			if (sites != null && sites.size() > 0) {
				Iterator it = sites.iterator();
				if (it.hasNext()) {
					Map map = (Map) it.next();
					mainSite = new StringBuffer().append((String) map.get("IP"))
							.append("/lock.jar").toString();
					System.out.println(mainSite);
				}
			}
			String filePath = new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append(
					"help/lock.jar").toString();
			URL url = new URL(mainSite);
			URLConnection conn = url.openConnection();
			conn.connect();
			HttpURLConnection httpconn = (HttpURLConnection) conn;
			int httpStatusCode = httpconn.getResponseCode();
			if (httpStatusCode != HttpURLConnection.HTTP_OK)
				return false;
			int filelen = conn.getContentLength();
			InputStream is = conn.getInputStream();
			byte tmpbuf[] = new byte[1024];
			File savefile = new File(filePath);
			if (!savefile.exists())
				savefile.createNewFile();
			FileOutputStream fos = new FileOutputStream(savefile);
			int readnum = 0;
			if (filelen < 0) {
				while (readnum > -1) {
					readnum = is.read(tmpbuf);
					if (readnum > 0)
						fos.write(tmpbuf, 0, readnum);
				}
			} else {
				int readcount = 0;
				while (readcount < filelen && readnum != -1)
					if ((readnum = is.read(tmpbuf)) > 0) {
						fos.write(tmpbuf, 0, readnum);
						readcount += readnum;
					}
				if (readcount < filelen) {
					is.close();
					fos.close();
					savefile.delete();
					return false;
				}
			}
			fos.flush();
			fos.close();
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Raises the lock's user count from help/lock.jar, which downloadLockFile must have saved
	 * first. The jar is unpacked into help/update and the entry named after sysUi is read and
	 * DES-decrypted. The plain text must be "audit,<count>,<sysUi>". For "audit,10,AB12" with
	 * sysUi "AB12 ", the trimmed id matches and count 10 is written. It returns a message in every
	 * case, and the success message shows the old and new counts.
	 */
	public String upgradeLockFile(Map oldMap) {
		String sysUi = "";
		String sysUs = "";
		try {
			sysUi = (String) oldMap.get("sysUi");
			sysUs = (String) oldMap.get("sysUs");
			// Without a sysUi value there is no entry name to read from the jar, so the upgrade is
			// refused before anything is unpacked.
			if (sysUi == null || sysUi.equals(""))
				return "你的锁不支持在线升级，请与示例公司联系！";
			File updFile = new File(new StringBuffer().append(org.solletra.DelPublic.getWarPath())
					.append("help/update").toString());
			if (!updFile.exists())
				updFile.mkdir();
			zip.unZip(new StringBuffer().append(org.solletra.DelPublic.getWarPath()).append("help")
					.toString(), "lock.jar", new StringBuffer().append(
					org.solletra.DelPublic.getWarPath()).append("help/update").toString());
			String lockStr = (String) org.solletra.DelPublic
					.readObject2File(new StringBuffer().append(org.solletra.DelPublic.getWarPath())
							.append("help/update/").append(sysUi).toString());
			DelEncrypt crypt = new DelEncrypt();
			lockStr = crypt.decryptWithDES(lockStr);
			String datas[] = (String[]) null;
			// Used only if decryption returns null; the checks below are then skipped and this
			// value is written as the new count.
			String lockCount = "2";
			if (lockStr != null) {
				datas = lockStr.split(",");
				if (!datas[0].equals("audit"))
					return "下载的升级锁文件不是本系统的合法升级文件";
				if (!datas[2].equals(sysUi.trim()))
					return "下载的升级锁文件不是本系统现用的锁";
				try {
					// Parsed only to prove the count field is numeric; the original text is what
					// gets stored.
					Integer.parseInt(datas[1]);
				} catch (Exception e) {
					return "升级锁文件已经损坏";
				}
				lockCount = datas[1];
			}
			// Writes the updated map to the lock, then removes help/update so the decrypted entry
			// does not stay on disk.
			oldMap.put("sysUs", lockCount);
			JRockey2Opp.writeInfo(oldMap);
			org.solletra.DelPublic.delDir(new StringBuffer().append(org.solletra.DelPublic.getWarPath())
					.append("help/update").toString());
			return new StringBuffer().append("已经成功将锁的用户数从 <b>").append(sysUs).append(
					"</b> 个升级到了<b> ").append(lockCount).append(" </b>个").toString();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * Fetches a URL and joins its lines with no separator. For "version=2.5;" followed by
	 * "reload=0" the result is "version=2.5;reload=0", which is why getVersion needs the ';'
	 * terminator. URL and IO failures become one generic exception.
	 */
	public String readUrlContent(String sUrl) throws Exception {
		try {
			URL url = new URL(sUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;
			String retStr = "";
			while ((str = in.readLine()) != null)
				retStr = new StringBuffer().append(retStr).append(str).toString();
			in.close();
			Debug.prtOut(retStr);
			return retStr;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new Exception("远程升级包读取错误");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("远程升级包读取错误");
		}
	}

	/**
	 * Reads the number after "version" plus one separator up to the next ';'. In
	 * "version=2.5;reload=0", start + 8 skips "version=" and end points at ';', giving 2.5. Empty
	 * input counts as version 0.0, so any real server version compares higher.
	 */
	private float getVersion(String str) {
		if (org.solletra.DelPublic.isNull(str))
			return 0.0F;
		int start = str.indexOf("version");
		int end = str.indexOf(";", start);
		float version = Float.parseFloat(str.substring(start + 8, end));
		return version;
	}

	/**
	 * ptconfig.xml sits in the class root, not under the web root like data.xml.
	 */
	public static String getPath() {
		return new StringBuffer().append(org.solletra.DelPublic.getClassRoot()).append("ptconfig.xml")
				.toString();
	}

	/**
	 * Parses ptconfig.xml and, for each element named UPDATE (in any case) that is a grandchild of
	 * the root, turns each of its children into a map of child element names to their text. Parse
	 * errors are swallowed, so callers get an empty or partial collection rather than an
	 * exception.
	 */
	public final Collection getAllSites() throws Exception {
		SAXBuilder sb = new SAXBuilder();
		Collection subColl = new ArrayList();
		Map subMap = null;
		Document doc = null;
		try {
			doc = sb.build(new FileInputStream(getPath()));
			org.jdom.Element root = doc.getRootElement();
			List rows = root.getChildren();
			List row = null, ends = null, subrow = null;
			for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
				org.jdom.Element rowEle = (org.jdom.Element) iter1.next();
				row = rowEle.getChildren();
				for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
					org.jdom.Element mainOrSub = (org.jdom.Element) iter2.next();
					if (mainOrSub.getName().equalsIgnoreCase("UPDATE")) {
						subrow = mainOrSub.getChildren();
						for (Iterator iter3 = subrow.iterator(); iter3.hasNext();) {
							org.jdom.Element subs = (org.jdom.Element) iter3.next();
							ends = subs.getChildren();
							subMap = new HashMap();
							for (Iterator iter4 = ends.iterator(); iter4.hasNext();) {
								org.jdom.Element end = (org.jdom.Element) iter4.next();
								subMap.put(end.getName(), end.getText());
							}
							subColl.add(subMap);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subColl;
	}
	/**
	 * Pages through a table by row offset and count with the given ordering.
	 */
	private ResultSet getRS(String table, int fromRow, int toRow, String order) throws Exception {
		return pub.setResultSet(table, fromRow, toRow, order);
	}
	/**
	 * Writes each table listed under main in data.xml to XML files in dataPath, then zips that
	 * folder into fileName. A table with a limit is written in pages; one without uses its own SQL
	 * in a single file.
	 */
	private void extracts(String fileName, Map varMap, DBTransaction tranc) throws Exception {
		int maxRowCount = 0;
		int maxConfCount = 0;
		String tabOrder = "";
		pub.setTransaction(tranc);
		Collection coll = getMain(varMap);
		if (coll == null || coll.size() < 1)
			throw new Exception("得不到数据库中的表");
		File f_path = new File(dataPath);
		if (!f_path.exists())
			f_path.mkdirs();
		for (Iterator it = coll.iterator(); it.hasNext();) {
			Map map = (Map) it.next();
			String enname = (String) map.get("table");
			String sql = (String) map.get("sql");
			Debug.prtOut(new StringBuffer().append("extract--").append(enname).append(": limit=").append(
					map.get("limit")).toString());
			if (map.get("limit") != null) {
				maxRowCount = pub.getMaxCount(enname);
				maxConfCount = Integer.valueOf((String) map.get("limit")).intValue();
				// Integer division plus one. For 250 rows and a limit of 100 this gives 3 pages,
				// read at offsets 0, 100 and 200; for 200 rows it also gives 3, the last page
				// holding no rows.
				int pages = maxRowCount / maxConfCount + 1;
				Debug.prtOut(new StringBuffer().append("pages = ").append(pages).toString());
				for (int i = 0; i < pages; i++) {
					ResultSet rs = getRS(enname, i * maxConfCount, maxConfCount,
							(String) map.get("orderby"));
					wXml.write(rs, enname, dataPath, i);
				}
			} else {
				ResultSet rs = pub.setRsBySql(sql);
				wXml.write(rs, enname, dataPath);
			}
		}
		zip.zip(dataPath, fileName);
	}

	/**
	 * Collects the main sections of each row, with text passed through replace. The break means
	 * only the leading main elements of a row are read, so main must come before other children.
	 * Errors are swallowed, and an empty result makes extracts throw.
	 */
	private Collection getMain(Map varMap) {
		SAXBuilder sb = new SAXBuilder();
		Collection coll = new ArrayList();
		Document doc = null;
		try {
			doc = sb.build(new FileInputStream(xmlFile));
			Element root = doc.getRootElement();
			List rows = root.getChildren();
			List mains = null, ends = null;
			for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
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
		} catch (Exception e) {
			e.printStackTrace();
		}
		return coll;
	}

	/**
	 * For each child of a defval section, runs its text as a query and stores the value of the
	 * column named like the element, keyed by the lowercased name. For <STATUS>select status from
	 * t</STATUS> the key is "status". The map feeds createInsertSql as column defaults, and a
	 * failure reports the SQL that caused it.
	 */
	private final Map getDefColValue(Map varMap) throws Exception {
		SAXBuilder sb = new SAXBuilder();
		Map map = new HashMap();
		String defval = null;
		Document doc = null;
		try {
			doc = sb.build(new FileInputStream(xmlFile));
			org.jdom.Element root = doc.getRootElement();
			List rows = root.getChildren();
			List row = null, ends = null;
			for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
				org.jdom.Element rowEle = (org.jdom.Element) iter1.next();
				row = rowEle.getChildren();
				for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
					org.jdom.Element mainOrSub = (org.jdom.Element) iter2.next();
					if (mainOrSub.getName().equalsIgnoreCase("defval")) {
						ends = mainOrSub.getChildren();
						for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
							org.jdom.Element end = (org.jdom.Element) iter3.next();
							defval = replace(end.getText(), varMap);
							String col = end.getName();
							init();
							Uvo uvo = dao.findByPrimarySql(defval);
							map.put(col.toLowerCase(), uvo.getString(col));
							Debug.prtOut(new StringBuffer().append("simon:初始化字段与值--").append(col).append(
									"==").append(uvo.getString(col)).toString());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(
					new StringBuffer().append("初始化字段值的sql=").append(defval).toString(), e);
		}
		return map;
	}
	/**
	 * Builds one map per row from its main section, adding under "sub" the list of maps from its
	 * sub section, or null when the row has none. Rows without main are not added, and if a row
	 * has several main elements the last one's map is kept.
	 */
	private final Collection getMainAndSub(Map varMap) throws Exception {
		SAXBuilder sb = new SAXBuilder();
		Collection mainColl = new ArrayList();
		Collection subColl = null;
		Map mainMap = null;
		Map subMap = null;
		Document doc = null;
		try {
			doc = sb.build(new FileInputStream(xmlFile));
			org.jdom.Element root = doc.getRootElement();
			List rows = root.getChildren();
			List row = null, ends = null, subrow = null;
			for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
				org.jdom.Element rowEle = (org.jdom.Element) iter1.next();
				row = rowEle.getChildren();
				mainMap = null;
				for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
					org.jdom.Element mainOrSub = (org.jdom.Element) iter2.next();
					if (mainOrSub.getName().equalsIgnoreCase("main")) {
						ends = mainOrSub.getChildren();
						mainMap = new HashMap();
						for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
							org.jdom.Element end = (org.jdom.Element) iter3.next();
							mainMap.put(end.getName(), replace(end.getText(), varMap));
						}
					}
					if (mainOrSub.getName().equalsIgnoreCase("sub")) {
						subrow = mainOrSub.getChildren();
						subColl = new ArrayList();
						for (Iterator iter3 = subrow.iterator(); iter3.hasNext();) {
							org.jdom.Element subs = (org.jdom.Element) iter3.next();
							ends = subs.getChildren();
							subMap = new HashMap();
							for (Iterator iter4 = ends.iterator(); iter4.hasNext();) {
								org.jdom.Element end = (org.jdom.Element) iter4.next();
								subMap.put(end.getName(), replace(end.getText(), varMap));
							}
							subColl.add(subMap);
						}
					}
				}
				if (mainMap != null) {
					mainMap.put("sub", subColl);
					mainColl.add(mainMap);
					// Reset so the next row's main map does not receive this row's sub list.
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
	 * Runs every child of each restore section as an update statement on the delegate's
	 * transaction, closing the statement after each. It must be called after setTransaction, and a
	 * failure reports the last SQL built.
	 */
	private final Collection getInitSql(Map varMap) throws Exception {
		SAXBuilder sb = new SAXBuilder();
		Collection initColl = new ArrayList();
		String sql = null;
		Document doc = null;
		try {
			doc = sb.build(new FileInputStream(xmlFile));
			org.jdom.Element root = doc.getRootElement();
			List rows = root.getChildren();
			List row = null, ends = null;
			for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
				org.jdom.Element rowEle = (org.jdom.Element) iter1.next();
				row = rowEle.getChildren();
				for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
					org.jdom.Element mainOrSub = (org.jdom.Element) iter2.next();
					if (mainOrSub.getName().equalsIgnoreCase("restore")) {
						ends = mainOrSub.getChildren();
						for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
							org.jdom.Element end = (org.jdom.Element) iter3.next();
							sql = replace(end.getText(), varMap);
							initColl.add(sql);
							getTransaction().executeUpdate(sql);
							getTransaction().closeStmt();
							Debug.prtOut(new StringBuffer().append("simon:执行初始化sql--").append(
									end.getName()).append(":").append(end.getText()).append(
									"; sql=").append(sql).toString());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(new StringBuffer().append("执行初始化sql出错，").append(sql).toString(),
					e);
		}
		return initColl;
	}

	/**
	 * Shifts a foreign-key column by iData[0], the first value returned by createInsertSql. For
	 * table "sub", fk "mid", iData[0] 100 and where "flag=1", the statement is "update sub set
	 * mid=mid+100 where 1=1 and (flag=1)". "where 1=1" lets the optional filter be appended with
	 * "and" without a separate branch.
	 */
	private void updSubTable(Map varMap, String table, String fk, String where, long iData[],
			DBTransaction tranc) throws Exception {
		String whereSql = "";
		if (!org.solletra.DelPublic.isNull(where)) {
			whereSql = new StringBuffer().append(" and (").append(replace(where, varMap)).append(
					")").toString();
		}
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
			tranc.executeUpdate(new StringBuffer().append(sql.toString()).append(whereSql)
					.toString());
			Debug.prtOut(new StringBuffer().append("simon:更新从表--").append(sql.toString()).append(whereSql)
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(new StringBuffer().append("更新从表sql出错[").append(sql.toString())
					.append(whereSql).append("]").toString(), e);
		}
		tranc.closeStmt();
	}
	/**
	 * Turns the tokens "(less)" and "(more)" into < and >, which cannot appear raw in data.xml
	 * text without breaking the parse. When a map is given, the text is also run through
	 * ScriptUtil with it. The map must be a HashMap because of the cast; initMap guarantees that
	 * only when it creates the map itself.
	 */
	private String replace(String str, Map varMap) throws Exception {
		str = str.replace("(less)", "<");
		str = str.replace("(more)", ">");
		if (varMap == null)
			return str;
		ScriptUtil scriptutil = new ScriptUtil();
		try {
			str = scriptutil.runString(str, (HashMap) varMap);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		}
		return str;
	}

	/**
	 * Same pattern as getInitSql, but for update sections, and it is run by imports() only after
	 * all tables are loaded. These are the final statements of the import transaction.
	 */
	public final Collection execFinal(Map varMap) throws Exception {
		SAXBuilder sb = new SAXBuilder();
		Collection finalColl = new ArrayList();
		String sql = null;
		Document doc = null;
		try {
			doc = sb.build(new FileInputStream(xmlFile));
			org.jdom.Element root = doc.getRootElement();
			List rows = root.getChildren();
			List row = null, ends = null;
			for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
				org.jdom.Element rowEle = (org.jdom.Element) iter1.next();
				row = rowEle.getChildren();
				for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
					org.jdom.Element mainOrSub = (org.jdom.Element) iter2.next();
					if (mainOrSub.getName().equalsIgnoreCase("update")) {
						ends = mainOrSub.getChildren();
						for (Iterator iter3 = ends.iterator(); iter3.hasNext();) {
							org.jdom.Element end = (org.jdom.Element) iter3.next();
							sql = replace(end.getText(), varMap);
							finalColl.add(sql);
							getTransaction().executeUpdate(sql);
							getTransaction().closeStmt();
							Debug.prtOut(new StringBuffer().append("simon:执行初始化sql--").append(
									end.getName()).append(":").append(end.getText()).append(
									"; sql=").append(sql).toString());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(new StringBuffer().append("执行初始化sql出错，").append(sql).toString(),
					e);
		}
		return finalColl;
	}

	/**
	 * Loads every main table from fileName inside one transaction. Order matters: stale XML is
	 * removed, the zip is unpacked, and the presence of each table's file is checked before any
	 * restore SQL runs, so an incomplete package aborts without changing data. Defaults are then
	 * read, restore statements run, rows inserted table by table, sub tables shifted, and update
	 * statements run last. Extracted files are deleted at the end.
	 */
	private void imports(String fileName, Map varMap, DBTransaction tranc) throws Exception {
		pub.setTransaction(tranc);
		rXml.setTransaction(tranc);
		Collection coll = getMainAndSub(varMap);
		if (coll == null || coll.size() < 1)
			throw new Exception("得不到数据库中的表");
		org.solletra.DelPublic.delCurDir(dataPath, ".xml");
		zip.unZip(dataPath, fileName);
		Debug.prtOut(new StringBuffer().append("开始解压：dataPath=").append(dataPath).append(";fileName=").append(
				fileName).toString());
		for (Iterator it = coll.iterator(); it.hasNext();) {
			Map mainMap = (Map) it.next();
			String enname = (String) mainMap.get("table");
			File f = new File(new StringBuffer().append(dataPath).append("/").append(enname)
					.append(".xml").toString());
			if (!f.exists())
				throw new Exception(new StringBuffer().append("该恢复的包中缺少表").append(enname).append(
						",请确定其合法性!").toString());
		}
		Map defValMap = null;
		defValMap = getDefColValue(varMap);
		getInitSql(varMap);
		for (Iterator it = coll.iterator(); it.hasNext();) {
			Map mainMap = (Map) it.next();
			String enname = (String) mainMap.get("table");
			String pk = (String) mainMap.get("pk");
			try {
				// A one-row query per table, so an unknown or unreachable table aborts the load
				// with that error before any insert for it.
				ResultSet rs = pub.setRsBySql(new StringBuffer().append("select * from ").append(
						enname).append(" limit 1").toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception(ex);
			}
			Collection tables;
			try {
				tables = pub.getElements(enname);
			} catch (Exception ex1) {
				ex1.printStackTrace();
				throw new Exception(ex1);
			}
			try {
				long iData[] = rXml.createInsertSql(tables, enname, dataPath, pk, defValMap);
				// Sub-table shifting needs both the insert result and a real primary key; a pk of
				// "", null or the text "null" skips it.
				if (iData == null || pk == null || pk.equals("") || pk.equalsIgnoreCase("null"))
					continue;
				Collection subs = (Collection) mainMap.get("sub");
				if (subs == null || subs.size() < 1)
					continue;
				for (Iterator it2 = subs.iterator(); it2.hasNext();) {
					Map subMap1 = (Map) it2.next();
					String subTab = (String) subMap1.get("table");
					String subFk = (String) subMap1.get("fk");
					String where = (String) subMap1.get("where");
					updSubTable(varMap, subTab, subFk, where, iData, tranc);
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
				throw new Exception(new StringBuffer().append("装载").append(enname).append("出错！")
						.toString(), ex2);
			}
		}
		execFinal(varMap);
		org.solletra.DelPublic.delCurDir(dataPath, ".zip");
		org.solletra.DelPublic.delCurDir(dataPath, ".jar");
		org.solletra.DelPublic.delCurDir(dataPath, ".rar");
		org.solletra.DelPublic.delCurDir(dataPath, ".xml");
		rXml.finalize();
		return;
	}
	/**
	 * Drops the helper objects; after this the instance cannot run another import, export, unzip
	 * or XML step, and each of those would hit a null field.
	 */
	private void release() {
		pub = null;
		wXml = null;
		rXml = null;
		zip = null;
	}

	/**
	 * Guarantees a non-null HashMap and adds the "less" and "more" entries. The same map object is
	 * returned when one was passed in, so the caller's map is changed.
	 */
	private static Map initMap(Map varMap) {
		if (varMap == null)
			varMap = new HashMap();
		varMap.put("less", "<");
		varMap.put("more", ">");
		return varMap;
	}

	/**
	 * Only switches debug output on and builds an instance; no upgrade step is run.
	 */
	public static void main(String args[]) throws Exception {
		Debug.DEBUG = true;
		DelUpdatOnLine down = new DelUpdatOnLine();
	}
}

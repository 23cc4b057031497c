/*
 * Opens JDBC connections from the DRIVER, URL, USER and PASSWORD properties in Config.p, and
 * closes a connection together with its result set and statement. getConnect is the instance entry
 * point and only delegates to the static initConnection.
 */
package org.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.solletra.xml.DelOppConf;
import org.util.Config;

/**
 * 数据库连接：DRIVER、URL、USER、PASSWORD取自Config.p（类根目录的config.xml）
 */
public class Connector implements iConnector {

  public Connection getConnect() throws Exception {
    return initConnection();
  }

  public static Connection initConnection() throws Exception {
    // Config.p is loaded on the first call and then shared by every later call.
    if (Config.p == null) Config.p = DelOppConf.readFromXML();
    Properties p = Config.p;
    Class.forName(p.getProperty("DRIVER"));
    return DriverManager.getConnection(p.getProperty("URL"), p.getProperty("USER"),
        p.getProperty("PASSWORD"));
  }

  public static void close(Connection conn, ResultSet rs, Statement stmt) {
    // Each close has its own try, so one failure still lets the rest run. Nulls are skipped, and
    // the order is result set, then statement, then connection.
    try {
      if (rs != null) rs.close();
    } catch (Exception e) {}
    try {
      if (stmt != null) stmt.close();
    } catch (Exception e) {}
    try {
      if (conn != null) conn.close();
    } catch (Exception e) {}
  }
}

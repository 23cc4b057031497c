/*
 * Wraps one JDBC connection, either opened through Connector.initConnection or supplied by the
 * caller, together with the latest Statement and PreparedStatement created on it. Callers run SQL
 * through executeQuery/executeUpdate (prepared) or executeQuery1/executeUpdate1 (plain), then call
 * commit or rollback, and finally close. The isAutoCommit flag decides whether commit, rollback
 * and close do transaction work. Each execute call closes the previous statement of its own kind
 * first, so at most one result set of each kind stays open.
 */
package org.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sydetix.AppException;

public class DBTransaction {
    private Statement stmt;
    private PreparedStatement pstmt;
    private Connection conn;
    /**
     * When true, commit, rollback and close skip transaction work. It stays false under the
     * Connection constructor.
     */
    private boolean isAutoCommit;

    /**
     * The argument is inverted: passing true opens a connection with auto-commit off. Failures are
     * only printed and leave conn null, so later calls fail in checkConnection.
     */
    public DBTransaction(boolean noAutoCommit) {
        try {
            isAutoCommit = !noAutoCommit;
            setConnection(isAutoCommit);
        } catch (Exception dbe) {
            dbe.printStackTrace();
        }
    }
    /**
     * A supplied connection keeps its own auto-commit mode while isAutoCommit stays false, so
     * commit, rollback and close still act on it. A null argument opens a new connection with
     * auto-commit off.
     */
    public DBTransaction(Connection con) {
      if(con!=null) conn=con;
      else {
        try {
            setConnection(false);
        } catch (Exception dbe) {
            dbe.printStackTrace();
        }
      }
    }

    public Connection getConnection() throws org.sydetix.AppException{
      if(conn!=null) return conn;
      throw new org.sydetix.AppException("该连接为空");
    }
    /**
     * If setting the mode fails, conn is already assigned even though AppException is thrown.
     */
    private void setConnection(boolean autoCommit) throws org.sydetix.AppException {
          try {
              conn = Connector.initConnection();
          } catch (Exception ex) {
            throw new AppException(ex);
          }
          try {
              setAutoCommit(autoCommit);
          } catch (Exception ex1) {
            throw new AppException(ex1);
          }
      }

    public void commit() throws org.sydetix.AppException {
        try {
          checkConnection();
          if (isAutoCommit == true) {
              return;
          } else {
              conn.commit();
          }
        } catch(SQLException e) {
          throw new org.sydetix.AppException(e);
        }
    }

    /**
     * Called before conn is used. A null connection, a closed connection and an SQLException from
     * isClosed all become AppException.
     */
    private void checkConnection() throws org.sydetix.AppException{
        try {
            if (conn == null) throw new org.sydetix.AppException("还未得到数据库连接!");
            if (conn.isClosed()) throw new org.sydetix.AppException("数据库连接也经关闭!");
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            throw new org.sydetix.AppException(e);
        }
    }

    public void setAutoCommit(boolean autoCommit) throws org.sydetix.AppException{
        checkConnection();
        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException ex) {
            throw new org.sydetix.AppException(ex);
        }
    }

    /**
     * Pending work is committed, not rolled back, so call rollback first to discard it. The
     * connection is closed in finally even when that commit fails. The statement fields are closed
     * afterwards but not cleared.
     */
    public void close() {
        if (conn != null) {
          try {
            if (isAutoCommit == false)    conn.commit();
          } catch (java.sql.SQLException e) {
          e.printStackTrace();
          } finally {
            try {
              conn.close();
            } catch (java.sql.SQLException e) {
              e.printStackTrace();
            }
          }
        }
        if(stmt != null) {
          try {
            stmt.close();
          } catch (java.sql.SQLException e) {
            e.printStackTrace();
          }
        }
        if(pstmt != null) {
          try {
            pstmt.close();
          } catch (java.sql.SQLException e) {
            e.printStackTrace();
          }
        }
    }

    public void closeStmt() {
        if(stmt != null) {
          try {
            stmt.close();
            stmt = null;
          } catch (java.sql.SQLException e) {
            e.printStackTrace();
          }
        }
        if(pstmt != null) {
          try {
            pstmt.close();
            pstmt = null;
          } catch (java.sql.SQLException e) {
            e.printStackTrace();
          }
        }
    }

    /**
     * Unlike commit, every error here, including a missing connection, is printed rather than
     * thrown.
     */
    public void rollback () {
      try {
        checkConnection();
        if (isAutoCommit == true) return;
        conn.rollback();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Replaces stmt without closing the old one and passes SQLException on unwrapped.
     * executeQuery1 and executeUpdate1 close the old statement before calling.
     */
    public Statement getStatement() throws Exception {
        checkConnection();
        stmt = conn.createStatement();
        return stmt;
    }

    /**
     * Result sets can scroll both ways and are read-only. The previous pstmt is replaced without
     * being closed.
     */
    public PreparedStatement getPreparedStatement(String sql) throws org.sydetix.AppException{
        checkConnection();
        try {
          pstmt = conn.prepareStatement(sql,
                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                        ResultSet.CONCUR_READ_ONLY);
        } catch (java.sql.SQLException ex) {
          throw new org.sydetix.AppException(ex);
        }
        return  pstmt;
    }

    /**
     * Closing the old Statement also closes its ResultSet. Example: rs1 = executeQuery1(a)
     * followed by executeQuery1(b) leaves rs1 closed. Results from executeQuery are unaffected
     * because they come from pstmt.
     */
    public ResultSet executeQuery1(String sql) throws org.sydetix.AppException{
        try {
          if(stmt != null){
            stmt.close();
            stmt = null;
          }
          stmt = getStatement();
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new org.sydetix.AppException(ex);
        }
        try {
          return stmt.executeQuery(sql);
        } catch (java.sql.SQLException ex) {
          throw new org.sydetix.AppException(ex);
        }
    }

    public int executeUpdate1(String sql) throws org.sydetix.AppException{
        try {
          if(stmt != null){
            stmt.close();
            stmt = null;
          }
          stmt = getStatement();
        } catch (Exception ex) {
          throw new org.sydetix.AppException(ex);
        }
        try {
          return stmt.executeUpdate(sql);
        } catch (java.sql.SQLException ex) {
          throw new org.sydetix.AppException(ex);
        }
    }

    /**
     * No parameters are bound, so sql must be complete. Closing the old pstmt closes the result of
     * the previous executeQuery.
     */
    public ResultSet executeQuery(String sql) throws org.sydetix.AppException {
        try {
          if(pstmt != null){
            pstmt.close();
            pstmt = null;
          }
          pstmt = getPreparedStatement(sql);
          return pstmt.executeQuery();
        } catch (java.sql.SQLException ex) {
          throw new org.sydetix.AppException(ex);
        }
    }

    public int executeUpdate(String sql) throws org.sydetix.AppException{
        try {
          if(pstmt != null){
            pstmt.close();
            pstmt = null;
          }
          pstmt = getPreparedStatement(sql);
          return pstmt.executeUpdate();
        } catch (java.sql.SQLException ex) {
          throw new org.sydetix.AppException(ex);
        }
    }

}

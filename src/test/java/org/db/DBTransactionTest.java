/*
 * Checks that a DBTransaction can roll back and commit inserts into k_white, and that committed
 * rows are visible to a second transaction. It also checks that commit after close fails with the
 * closed-connection message.
 */
package org.db;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;

import org.junit.Test;

public class DBTransactionTest {

  private int count(DBTransaction t) throws Exception {
    ResultSet rs = t.executeQuery("select count(*) from k_white where id like 'tx%'");
    rs.next();
    int n = rs.getInt(1);
    t.closeStmt();
    return n;
  }

  @Test
  public void insertRollbackAndCommit() throws Exception {
    DBTransaction t = new DBTransaction(true);
    // Clears rows left by earlier runs and commits, so the counts below start from zero.
    t.executeUpdate("delete from k_white where id like 'tx%'");
    t.commit();
    t.executeUpdate("insert into k_white(id) values('tx1')");
    assertEquals(1, count(t));
    t.rollback();
    assertEquals(0, count(t));
    t.executeUpdate("insert into k_white(id) values('tx2')");
    t.commit();
    t.close();
    DBTransaction other = new DBTransaction(false);
    assertEquals(1, count(other));
    other.executeUpdate1("delete from k_white where id like 'tx%'");
    other.close();
    try {
      t.commit();
      org.junit.Assert.fail();
    } catch (Exception e) {
      assertEquals("数据库连接也经关闭!", e.getMessage());
    }
  }
}

/*
 * Integration tests for DAOUniversal2 against a live database. setUp builds t_meta, t_plain, the
 * p_plain procedure and s_ metadata rows that describe the fields of T_META and T_MADE, then
 * commits. Every test shares that transaction through dao(table), and tearDown rolls it back and
 * closes it.
 */
package org.obvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.db.Connector;
import org.db.DBTransaction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.vo.Uvo;

public class DAOUniversal2Test {
  DBTransaction tran;

  @Before
  public void setUp() throws Exception {
    tran = new DBTransaction(true);
    // Deletes only the u2-prefixed metadata rows before inserting them, so reruns hit no duplicate
    // keys and other metadata stays.
    String[] sql = {
      "create table if not exists t_meta (pk1 varchar(32) primary key, name varchar(50), age int)",
      "create table if not exists t_plain (id int primary key, name varchar(50))",
      "drop procedure if exists p_plain",
      "create procedure p_plain(in pid int) select name from t_plain where id >= pid order by id",
      "delete from t_meta", "delete from t_plain",
      "delete from s_table where pk1 like 'u2%'", "delete from s_tablefield where pk1 like 'u2%'",
      "delete from s_element where pk1 like 'u2%'", "delete from s_elmenttype where pk1 like 'u2%'",
      "insert into s_elmenttype values ('u2t1','VARCHAR2'), ('u2t2','INT')",
      "insert into s_element values ('u2e1','NAME',50,'u2t1'), ('u2e2','AGE',0,'u2t2'), ('u2e3','NOTE',10,'u2t1')",
      "insert into s_table values ('u2a','T_META'), ('u2b','T_MADE')",
      "insert into s_tablefield values ('u2f1','u2a','u2e1','1'), ('u2f2','u2a','u2e2','01'),"
        + " ('u2f3','u2a','u2e3','0'), ('u2f4','u2b','u2e1','1'), ('u2f5','u2b','u2e2','1')",
    };
    for (int i = 0; i < sql.length; i++) tran.executeUpdate1(sql[i]);
    // The commit makes the tables and metadata visible to the connections that some tests open
    // themselves.
    tran.commit();
  }

  @After
  public void tearDown() {
    tran.rollback();
    tran.close();
  }

  private DAOUniversal2 dao(String table) {
    DAOUniversal2 d = new DAOUniversal2(table);
    d.setTransaction(tran);
    return d;
  }

  private Uvo person(String name, int age) {
    Uvo u = new Uvo();
    u.set("name", name);
    u.set("age", new Integer(age));
    return u;
  }

  @Test
  public void metadataTableRoundTrip() throws Exception {
    DAOUniversal2 d = dao("t_meta");
    assertTrue(d.insert(person("甲", 30)));
    // No key field is given, yet insert fills PK1 with a 32-character key, which also appears in
    // the inserted value object.
    String pk = d.getPk();
    assertEquals(32, pk.length());
    assertEquals(pk, d.getInsertedVo().getString("PK1"));
    assertTrue(d.insert(person("乙", 20)));
    assertTrue(d.insert(person("丙", 20)));
    assertEquals("甲", d.findByPrimaryKey(pk).getString("name"));
    // A null condition returns every row: 3 here.
    assertEquals(3, d.find((Uvo) null).size());

    Uvo order = new Uvo();
    order.set("age", new Integer(20));
    // The entry with an empty value is not used as a filter, since both age-20 rows come back. The
    // assertions fix 乙 before 丙.
    order.set("NAME desc", "");
    Iterator it = d.find(order).iterator();
    assertEquals("乙", ((Uvo) it.next()).getString("name"));
    assertEquals("丙", ((Uvo) it.next()).getString("name"));
    assertFalse(it.hasNext());

    Uvo upd = new Uvo();
    upd.set("pk1", pk);
    upd.set("age", new Integer(31));
    assertTrue(d.update(upd));
    assertEquals(31, d.findByPrimaryKey(pk).getInt("age"));
    Uvo cnt = new Uvo();
    cnt.set("age", new Integer(20));
    // After 甲 moves to age 31, two rows, 乙 and 丙, still have age 20.
    assertEquals(2, d.getCount(cnt));
    Uvo del = new Uvo();
    del.set("name", "乙");
    // Deleting by a non-key field removes 乙, which leaves 2 rows.
    assertTrue(d.delete(del));
    assertEquals(2, d.getAllCount());
    Uvo byKey = new Uvo();
    byKey.set("pk1", pk);
    // Deleting by pk1 removes 甲, so it can no longer be found and 1 row remains.
    assertTrue(d.delete(byKey));
    assertNull(d.findByPrimaryKey(pk));
    assertEquals(1, d.getAllCount());
  }

  @Test
  public void commitCommitsWhenAutoCommitIsOff() throws Exception {
    DAOUniversal2 d = dao("t_meta");
    d.insert(person("丁", 40));
    // The DAO commit makes the row durable: the rollback after it cannot undo the insert, and a
    // fresh connection still counts it. setUp empties t_meta, so this committed row does not carry
    // into the next run.
    d.commit();
    tran.rollback();
    Connection other = Connector.initConnection();
    ResultSet rs = other.createStatement().executeQuery("select count(*) from t_meta where name='丁'");
    rs.next();
    assertEquals(1, rs.getInt(1));
    Connector.close(other, rs, null);
  }

  @Test
  public void explicitFieldsProcedureAndNextId() throws Exception {
    DAOUniversal2 d = dao("t_plain");
    d.addFields(new String[] {"id", "name"});
    // Marks id as the key of this explicit field list. No key is generated, so getPk stays null.
    d.setField("id", true);
    for (int i = 1; i <= 3; i++) {
      Uvo u = new Uvo();
      u.set("id", new Integer(i));
      u.set("name", "n" + i);
      assertTrue(d.insert(u));
    }
    assertNull(d.getPk());
    assertNull(d.findByPrimaryKey("1"));
    // With ids 1 to 3 stored, nextId gives 4, while getMaxPk reports -1 for this table.
    assertEquals(4, d.nextId("id"));
    assertEquals(-1, d.getMaxPk());

    Uvo key = new Uvo();
    key.set("id", new Integer(2));
    // p_plain returns the names with id >= 2, so n2 then n3.
    Collection rows = d.runProcedure("p_plain", key);
    assertEquals(2, rows.size());
    assertEquals("n2", ((Uvo) rows.iterator().next()).getString("name"));

    DAOUniversal2 list = new DAOUniversal2();
    ArrayList fields = new ArrayList();
    // FieldDesc is an inner class, so a throwaway DAOUniversal2 instance is needed to create one.
    fields.add(list.new FieldDesc("NAME", false, 1));
    list = new DAOUniversal2("t_plain", fields);
    list.setTransaction(tran);
    assertEquals(3, list.find("select name from t_plain").size());
    ArrayList keyed = new ArrayList();
    keyed.add(list.new FieldDesc("ID", true, 0));
    keyed.add(list.new FieldDesc("NAME", false, 1));
    DAOUniversal2 proc = new DAOUniversal2("t_plain", keyed);
    proc.setTransaction(tran);
    key.set("id", new Integer(1));
    // With id 1 the procedure yields n1, n2 and n3. Given 2 and 10, the result is the two rows
    // from n2 on.
    rows = proc.runProcedure("p_plain", key, 2, 10);
    assertEquals(2, rows.size());
    assertEquals("n2", ((Uvo) rows.iterator().next()).getString("name"));

    DAOUniversal2 none = dao("t_plain");
    Collection all = none.findByNone("select * from t_plain where id > 1");
    assertEquals(2, all.size());
    assertEquals(3, ((Uvo) all.toArray()[1]).getInt("id"));
  }

  @Test
  public void createAndDropFromMetadataUnderOracleMode() throws Exception {
    Connection con = Connector.initConnection();
    // The session mode is set on a connection this test owns; the DBTransaction wraps it and the
    // finally block closes it.
    con.createStatement().execute("set session sql_mode=ORACLE");
    DBTransaction ora = new DBTransaction(con);
    try {
      DAOUniversal2 d = new DAOUniversal2("T_MADE");
      d.setTransaction(ora);
      // Drops any T_MADE left from an earlier run and ignores the failure when the table does not
      // exist.
      try { d.drop(); } catch (Exception e) { }
      d = new DAOUniversal2("T_MADE");
      d.setTransaction(ora);
      assertTrue(d.create());
      for (int i = 7; i <= 9; i++) {
        Uvo u = person("x", i);
        u.set("pk1", String.valueOf(i));
        d.insert(u);
      }
      // pk1 values 7, 8 and 9 give a maximum key of 9.
      assertEquals(9, d.getMaxPk());
      assertTrue(d.drop());
    } finally {
      Connector.close(con, null, null);
    }
  }

  @Test
  public void refusals() throws Exception {
    DAOUniversal2 d = dao("t_meta");
    try {
      d.insert(new Uvo());
      fail();
    } catch (Exception e) {
      assertEquals("UniversalDAO::insert不能插入没有设置数据的值对象", e.getMessage());
    }
    try {
      Uvo u = new Uvo();
      // A value object holding only a field the metadata does not know gets the same refusal as an
      // empty one.
      u.set("nosuch", "x");
      d.delete(u);
      fail();
    } catch (Exception e) {
      assertEquals("UniversalDAO::delete不能删除没有设置数据的值对象", e.getMessage());
    }
    DAOUniversal2 unknown = dao("t_nometa");
    try {
      unknown.find(new Uvo());
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().indexOf("查询表[t_nometa]") != -1);
    }
    // A DAO without setTransaction is refused, both for a metadata table and for an explicit field
    // list.
    DAOUniversal2 noTran = new DAOUniversal2("t_meta");
    try {
      noTran.getAllCount();
      fail();
    } catch (Exception e) {
      assertEquals("调用UDAO时，前台没有传来连接", e.getMessage());
    }
    DAOUniversal2 plain = new DAOUniversal2("t_plain");
    plain.addFields(new String[] {"id", "name"});
    plain.setField("id", true);
    Uvo upd = new Uvo();
    upd.set("id", new Integer(1));
    upd.set("name", "x");
    try {
      plain.update(upd);
      fail();
    } catch (Exception e) {
      assertEquals("调用UDAO时，前台没有传来连接", e.getMessage());
    }
  }
}

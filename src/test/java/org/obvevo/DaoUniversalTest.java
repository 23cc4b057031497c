/*
 * Integration tests for the DaoUniversal that IDelegate holds. setUp makes and empties t_dao, then
 * hands the shared transaction to a fresh IDelegate and calls init. Only then does it point the
 * delegate's dao at t_dao with key id. tearDown rolls everything back, and the tests cover CRUD,
 * paging, counting, key and table switches, DelExcept and the refusals.
 */
package org.obvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.db.DBTransaction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solletra.DelExcept;
import org.solletra.IDelegate;
import org.vo.Uvo;

public class DaoUniversalTest {
  DBTransaction tran;
  IDelegate del;

  @Before
  public void setUp() throws Exception {
    tran = new DBTransaction(true);
    tran.executeUpdate1("create table if not exists t_dao (id int primary key, name varchar(50), amount decimal(10,2))");
    tran.executeUpdate1("delete from t_dao");
    del = new IDelegate();
    del.setTransaction(tran);
    del.init();
    del.dao.setTable("t_dao");
    del.dao.setPK("id");
  }

  @After
  public void tearDown() {
    tran.rollback();
    tran.close();
  }

  private Uvo row(int id, String name) {
    Uvo u = new Uvo();
    u.set("id", new Integer(id));
    u.set("name", name);
    u.set("amount", new java.math.BigDecimal("1.50"));
    return u;
  }

  @Test
  public void insertFindUpdateDeleteAndCount() throws Exception {
    DaoUniversal dao = del.dao;
    for (int i = 1; i <= 5; i++) assertTrue(dao.insert(row(i, "n" + i)));
    assertEquals(5, dao.getAllCount());
    Uvo cond = new Uvo();
    cond.set("name", "n2");
    Collection found = dao.find(cond);
    assertEquals(1, found.size());
    // The row is read with ID although it was set with id, because Uvo keys ignore case.
    assertEquals(new Integer(2), ((Uvo) found.iterator().next()).get("ID"));
    HashMap map = new HashMap();
    map.put("id", "3");
    // A HashMap condition is accepted too, with the id given as the string 3.
    assertEquals("n3", ((Uvo) dao.find(map).iterator().next()).getString("name"));
    assertEquals(2, dao.find("select * from t_dao where id > 3").size());
    // A page starting at the third row with two rows: ids 3 and 4.
    Collection page = dao.find("select * from t_dao order by id", 3, 2);
    Iterator it = page.iterator();
    assertEquals(3, ((Uvo) it.next()).getInt("id"));
    assertEquals(4, ((Uvo) it.next()).getInt("id"));
    assertFalse(it.hasNext());

    Uvo upd = new Uvo();
    upd.set("id", new Integer(4));
    upd.set("name", "四");
    upd.set("nosuch", "x");
    // The unknown field nosuch is ignored, so the update still succeeds.
    assertTrue(dao.update(upd));
    assertEquals("四", dao.findByPrimaryKey(new Integer(4)).getString("name"));
    assertEquals("n5", dao.findByPrimarySql("select name from t_dao where id=5").getString("name"));
    Uvo c = new Uvo();
    c.set("amount", new java.math.BigDecimal("1.50"));
    assertEquals(5, dao.getAllCount(c));
    c.set("nosuch", "x");
    c.set("name", null);
    // Neither the unknown field nor the null name narrows the count, which stays at 5.
    assertEquals(5, dao.getAllCount(c));
    assertEquals(5, dao.getAllCount((Uvo) null));
    assertEquals(5, dao.getAllCount("select count(*) from t_dao"));
    Uvo noKey = new Uvo();
    noKey.set("name", "全部");
    // Without the key id, update returns false and changes no row: id 5 keeps n5.
    assertFalse(dao.update(noKey));
    assertEquals("n5", dao.findByPrimaryKey(new Integer(5)).getString("name"));

    Uvo d = new Uvo();
    d.set("id", new Integer(1));
    assertTrue(dao.delete(d));
    assertTrue(dao.delete("delete from t_dao where id=2"));
    assertNull(dao.findByPrimaryKey(new Integer(1)));
    // Rows 1 and 2 are gone, which leaves 3.
    assertEquals(3, dao.getAllCount());
  }

  @Test
  public void delExceptReadsErrorTable() throws Exception {
    // Clears both codes first, so the insert cannot collide and 9902 is known to be absent.
    tran.executeUpdate1("delete from i_error where code in (9901, 9902)");
    tran.executeUpdate1("insert into i_error(code, message) values(9901, '测试错误')");
    DelExcept de = new DelExcept();
    de.setTransaction(tran);
    assertEquals("测试错误", de.getExcept(9901).getString("message"));
    assertNull(de.getExcept(9902));
  }

  @Test
  public void keysAndTableSwitch() throws Exception {
    DaoUniversal dao = del.dao;
    // A key list that includes an unknown name is accepted here, unlike setPK with nosuch alone in
    // the test below.
    dao.setPK(new String[] {"id", "nosuch"});
    Uvo u = row(6, "n6");
    u.set("nosuch", "x");
    assertTrue(dao.insert(u));
    // Clears any leftover 9903 so the insert cannot collide.
    tran.executeUpdate1("delete from i_error where code = 9903");
    dao.setTable("i_error");
    Uvo e = new Uvo();
    e.set("code", new Integer(9903));
    e.set("message", "换表");
    assertTrue(dao.insert(e));
    // The key is set again after the table switch, to i_error's code column.
    dao.setPK("code");
    assertEquals("换表", dao.findByPrimaryKey(new Integer(9903)).getString("message"));
  }

  @Test(expected = org.sydetix.AppException.class)
  public void setPkOfUnknownFieldIsRefused() throws Exception {
    del.dao.setPK("nosuch");
  }

  @Test(expected = org.sydetix.AppException.class)
  public void insertWithoutKnownFieldsIsRefused() throws Exception {
    Uvo u = new Uvo();
    u.set("nosuch", "x");
    del.dao.insert(u);
  }
}

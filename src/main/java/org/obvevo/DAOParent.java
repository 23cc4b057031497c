/*
 * Base for DAOs that holds the DBTransaction their queries run in; it stays null until
 * setTransaction is called.
 */
package org.obvevo;

import org.db.DBTransaction;

/**
 * 数据访问层基类，保存当前事务
 */
public class DAOParent {
  private DBTransaction transaction;

  public void setTransaction(DBTransaction transaction) {
    this.transaction = transaction;
  }

  public DBTransaction getTransaction() {
    return transaction;
  }
}

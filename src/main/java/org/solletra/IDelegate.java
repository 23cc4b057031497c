/*
 * Base class for delegates, holding a transaction and a lazily made DaoUniversal. Subclasses set
 * the transaction and then call init.
 */
package org.solletra;

import org.obvevo.DaoUniversal;
import org.db.DBTransaction;
import org.sydetix.AppException;
import org.selveto.FactoryImpl;

/**
 * <p>Title: 代理实现类</p>
 */

public class IDelegate {
  /**
   * tranc
   * 事务
   */
  public DBTransaction tranc;

  /**
   * dao
   * 工厂类,对数据库操作
   */
  public DaoUniversal dao;
  public void setTransaction(DBTransaction tranc) {
    this.tranc = tranc;
  }

  public DBTransaction getTransaction() {
    return tranc;
  }

  /**
   * init
   * 初始化,代理类
   *
   * @throws AppException AppException
   */
  public void init() throws AppException {
    // The DAO is produced once per instance. Each call clears it and rebinds the current
    // transaction.
    if (this.dao == null) {
      this.dao = (DaoUniversal) FactoryImpl.produceDAO(
          "org.obvevo.DaoUniversal");
    }
    this.dao.clear();
    this.dao.setTransaction(this.getTransaction());
  }
}

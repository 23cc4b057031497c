/*
 * Reads the error record for a numeric code from table i_error, keyed on column code, through the
 * inherited dao.
 */
package org.solletra;

import org.sydetix.AppException;
import org.vo.Uvo;

public class DelExcept extends IDelegate {


  public DelExcept() {
  }
  public Uvo getExcept(int errcode) throws org.sydetix.AppException {
    init();
    dao.setTable("i_error");
    dao.setPK("code");
    Uvo vo=dao.findByPrimaryKey(new Integer(errcode));
    return vo;
  }

}

/*
 * Tests FactoryImpl. produce, produceDAO and produceDEL each return one cached instance per class
 * name. Failures raise AppException with a code: 1 for a missing class, and 2 and 3 for the two
 * existing classes tried.
 */
package org.selveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.obvevo.DAOUniversal2;
import org.solletra.DelExcept;
import org.sydetix.AppException;

public class FactoryImplTest {

  @Test
  public void oneCachedInstancePerClassName() throws Exception {
    assertSame(FactoryImpl.produceDAO("org.obvevo.DAOUniversal2"), FactoryImpl.produceDAO("org.obvevo.DAOUniversal2"));
    assertEquals(DAOUniversal2.class, FactoryImpl.produceDAO("org.obvevo.DAOUniversal2").getClass());
    assertSame(FactoryImpl.produceDEL("org.solletra.DelExcept"), FactoryImpl.produceDEL("org.solletra.DelExcept"));
    assertEquals(DelExcept.class, FactoryImpl.produceDEL("org.solletra.DelExcept").getClass());
    assertSame(FactoryImpl.produce("java.util.ArrayList"), FactoryImpl.produce("java.util.ArrayList"));
  }

  /**
   * Returns the error code of the AppException that produce throws. fail() throws AssertionError,
   * which this catch does not take, so the last line is reached on neither path.
   */
  private int code(String cls) {
    try {
      FactoryImpl.produce(cls);
      fail();
    } catch (AppException e) {
      return e.getErrCode();
    }
    return -1;
  }

  @Test
  public void failuresGiveTheirCodes() throws Exception {
    assertEquals(1, code("org.nosuch.Nothing"));
    assertEquals(2, code("org.db.ServiceLocator"));
    assertEquals(3, code("org.selveto.FactoryImpl"));
    try {
      FactoryImpl.produceDAO("org.nosuch.Dao");
      fail();
    } catch (AppException e) {
      assertEquals(1, e.getErrCode());
    }
  }
}

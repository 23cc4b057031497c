package org.sydetix;

/**
 * 应用异常处理层
 */
public class AppException extends Exception {

  /**
   * The wrapped exception is kept only in this field and is never passed to super, so getCause()
   * stays null. Read it through getException() or getRootCause().
   */
  private Exception exception;
  private int errCode;
  /**
   * This shadows Throwable's message, and getMessage() and toString() read this field.
   */
  private String message;

  /**
   * 全参数异常构造函数
   * 封装系统异常,设置异常代码,异常信息,异常对象
   *
   * @param cod异常代码
   * @param mess异常信息
   * @param exception异常对象
   *
   */
  public AppException(int cod,String mess,Exception exception) {
    this.message=mess;
    this.errCode=cod;
    this.exception=exception;
  }

  /**
   * 两参数异常构造函数
   * 封装系统异常,设置异常信息,异常代码置为0(默认)
   *
   * @param mess异常信息
   * @param exception异常对象
   *
   */
  public AppException(String mess,Exception exception) {
    this(0,mess,exception);
  }

  /**
   * 两参数异常构造函数
   * 封装系统异常,设置异常代码,异常信息置为空
   *
   * @param cod :异常代码
   * @param exception :异常对象
   */
  public AppException(int cod,Exception exception) {

    this(cod,"",exception);

  }

  /**
   * 一参数异常构造函数
   * 设置异常代码,异常信息置为空,异常对象置空
   * @param cod :异常代码
   */
  public AppException(int cod){
    this(cod,"",null);
  }


  /**
   * 一参数异常构造函数
   * 设置异常信息,异常对象置空,异常代码置为0(默认)
   *
   * @param mess :异常信息
   */
  public AppException(String mess) {

    this(0,mess,null);

  } //end of method

  /**
   * 一参数异常构造函数
   * 封装系统异常,异常信息为空,异常代码置为0(默认)
   *
   * @param exception :异常对象
   */
  public AppException(Exception exception) {

    this(0,"",exception);

  } //end of method

  /**
   * 返回内部封装的系统异常对象
   * @return Exception :异常对象
   */
  public Exception getException() {

    return exception;

  } //end of method

  /**
   * 返回异常代码
   *
   * @return int
   */
  public int getErrCode() {

    return errCode;
  }

  /**
   * 在原异常信息基础上增加新的异常信息
   *
   * @param mess :新增加的异常信息
   */
  public void appandMessage(String mess) {

    // Adds a full-width semicolon and then the text. A null argument adds only the separator.
    message += "；"+(mess==null?"":mess);

  }

  /**
   * 获取异常信息
   *
   * @return String :返回异常信息,若为null返回""
   */
  public String getMessage() {

    return message==null?"":message;

  }

  /**
   * 设置异常信息
   * @param mess :新的异常信息
   */
  public void setMessage(String mess) {

    this.message=mess;

  }

  /**
   * 返回原始的异常对象
   * @return Exception :原始异常
   */
  public Exception getRootCause() {

    // Follows nested AppExceptions down to the innermost wrapped exception. An AppException that
    // wraps nothing returns itself.
    return exception instanceof AppException ?((AppException)exception).getRootCause():

                                              exception==null?

                                              this:exception;

  } //end of method

  /**
   * 重构toString方法返回异常信息描述
   * @return String :异常信息
   */
  public String toString() {

    // Reports the innermost wrapped exception. With nothing wrapped, Throwable.toString() uses the
    // overridden getMessage(), which is never null.
    return exception instanceof AppException ?((AppException)exception).toString():

                     exception==null?super.toString():exception.toString();

  } //end of method


}

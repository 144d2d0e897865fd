/*
 * An unchecked exception that carries an integer code with its message; toString prints the code,
 * a slash and the message, so code 7 with message x reads 7/x.
 */
package com.norbelor.lib;

public class HolaException extends RuntimeException {
  private int mCode;

  private HolaException() {
  }

  public HolaException(int code, String message) {
    super(message);
    mCode = code;
  }
  
  /**
   * String.format runs first, so a bad format or mismatched arguments throws before this exception
   * exists.
   */
  public HolaException(int code, String format, Object... args) {
    this(code, String.format(format, args));
  }

  public HolaException(int code, String message, Throwable throwable) {
    super(message, throwable);
    mCode = code;
  }

  public HolaException(int code, Throwable throwable) {
    super(throwable);
    mCode = code;
  }
  
  @Override
  public String toString() {
    return mCode + "/" + getMessage();
  }
}

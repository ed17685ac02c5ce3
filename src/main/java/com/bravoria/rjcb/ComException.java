/*
 * Carries a COM failure as an IOException: the HRESULT code and source string sit in fields, and
 * the description is stored as the exception message, which getDescription returns.
 */
package com.bravoria.rjcb;

import java.io.IOException;

public class ComException extends IOException {

  private int code;
  private String source;

  public ComException(int code, String source, String description) {
    super(description);

    this.code = code;
    this.source = source;
  }

  public int getCode() {
    return code;
  }

  public String getSource() {
    return source;
  }

  public String getDescription() {
    return this.getMessage();
  }

  /**
   * Example: code -1, source "src" and description "d" give "com.bravoria.rjcb.ComException:
   * HRESULT=0xffffffff: src: d".
   */
  public String toString() {
    String result = getClass().getName();
    String description = this.getMessage();

    result = result + ": HRESULT=0x" + Integer.toHexString(code);

    // Source and description are each left out of the text when null, so no "null" appears in it.
    if (source != null)
      result = result + ": " + source;

    if (description != null)
      result = result + ": " + description;

    return result;
  }
}

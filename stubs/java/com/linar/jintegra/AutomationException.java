/* Stand-in for J-Integra's AutomationException: a failed call on a COM object. */
package com.linar.jintegra;

import java.io.IOException;

public class AutomationException extends IOException {
  public AutomationException(String message) {
    super(message);
  }
}

/*
 * Lets an object hand over its native COM pointer for an interface.
 */
package com.bravoria.rjcb;

import java.io.IOException;

public interface INativeObject {
  public long nativeObject(Class _interface) throws IOException ;
}

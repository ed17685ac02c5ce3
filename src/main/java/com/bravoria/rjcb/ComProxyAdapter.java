/*
 * Base for Java objects exposed to COM: it holds one native pointer, released once by either
 * release() or the finalizer, each of which zeroes it afterwards.
 */
package com.bravoria.rjcb;

import java.io.IOException;

public class ComProxyAdapter {
  protected long native_object = 0;

  protected void finalize() throws Throwable {
    if (native_object != 0) {
      NativeObject.Release(native_object);
      native_object = 0;
    }
    super.finalize();
  }

  public static void release(long native_object) throws IOException {
    if (native_object != 0) {
      NativeObject.Release(native_object);
    }
  }

  public void release() throws IOException {
    if (native_object != 0) {
      NativeObject.Release(native_object);
      native_object = 0;
    }
  }
  
  /**
   * Returns the new pointer without storing it in native_object.
   */
  protected long NewInstance(String clsid, String iid) throws IOException {
    return(NativeObject.NewInstance(clsid,iid,this));
  }
}

/*
 * Converts Java objects into native COM pointers and records each pointer it creates. One
 * release() call, or the finalizer, then frees them all together and resets the frame for reuse.
 */
package com.bravoria.rjcb;

import java.io.IOException;

public class ComProxyLocalFrame {
  private long[] native_objects = null;
  private int max_length = 0;
  private int length = 0;

  protected void finalize() throws Throwable {
    this.release();
    super.finalize();
  }

  public void release() throws IOException {
    if (native_objects != null) {
      for (int i=0; i<length; i++) {
        NativeObject.Release(native_objects[i]);
      }
      native_objects = null;
      max_length = 0;
      length = 0;
    }
  }

  public long nativeObject(Object com_proxy_object, Class _interface) throws IOException {
    long native_object;

    // Objects that already hold a native pointer hand it back directly; that pointer is not
    // recorded, so release() does not free it.
    if (com_proxy_object instanceof INativeObject) {
      return(((INativeObject)com_proxy_object).nativeObject(_interface));
    }

    if (_interface == null) {
      String[] com_proxy_ids =
        RJCBUtilities.getComProxyIds(com_proxy_object.getClass());

      if (com_proxy_ids == null) {
        native_object = NativeObject.NewUnknown(com_proxy_object);
      } else {
        // The class's ids supply the CLSID and IID, in that order; without them the object is
        // wrapped as a plain IUnknown.
        native_object = NativeObject.NewInstance(com_proxy_ids[0], com_proxy_ids[1],
                                                 com_proxy_object);
      }
    } else {
      String[] com_proxy_ids =
        RJCBUtilities.getInterfaceIds(_interface);

      if (com_proxy_ids == null) {
        throw new ClassCastException("doesn't implement an RJCB interface");
      }
      native_object = NativeObject.NewInstance(com_proxy_ids[0], com_proxy_ids[1],
                                               com_proxy_object);
    }

    // Capacity starts at 8 and doubles when full. Adding the ninth pointer grows the array from 8
    // to 16 and copies the 8 existing entries.
    if (length == max_length) {
      if (max_length != 0) {
        max_length *= 2;
        long[] new_native_objects = new long[max_length];
        for (int i=0; i<length; i++) {
          new_native_objects[i] = native_objects[i];
        }
        native_objects = new_native_objects;
      } else {
        max_length = 8;
        native_objects = new long[max_length];
      }
    }
    native_objects[length] = native_object;
    length += 1;

    return(native_object);
  }
}

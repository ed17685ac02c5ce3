/*
 * Proxy variant for multithreaded use. Loading the class enables multithreading support, and each
 * instance keeps the RJCB data of the thread that created it.
 */
package com.bravoria.rjcb;

import java.io.IOException;

public class MultithreadedComObjectProxy extends ComObjectProxy {

  static {
    MultithreadingSupport.enable();
  }

  private ThreadLocalData rjcbThreadLocalData = MultithreadingSupport.getThreadLocalData();

  public MultithreadedComObjectProxy(String clsid, String iid) throws IOException {
    super(1);
    native_object = NativeObject.NewInstance(clsid, iid, this);
  }

  public MultithreadedComObjectProxy(long native_object) {
    super(native_object);
  }

  protected MultithreadedComObjectProxy(Object com_proxy_object, String iid) throws IOException {
    super(com_proxy_object, iid);
  }

  /**
   * Runs on the finalizer thread, so releases go through the creating thread's data rather than
   * directly; fields are zeroed to avoid a second release.
   */
  protected void finalize() throws Throwable {
    if (native_object != 0) {
      rjcbThreadLocalData.release(native_object);
      native_object = 0;
    }
    if (native_unknown != 0) {
      rjcbThreadLocalData.release(native_unknown);
      native_unknown = 0;
    }
  }

  protected void release(long native_object, boolean fromFinalizer) throws IOException {
    if (native_object != 0) {
      // Only the finalizer path defers to the thread data.
      if (fromFinalizer) {
        rjcbThreadLocalData.release(native_object);
      } else {
        ComObjectProxy.release(native_object);
      }
    }
  }
}

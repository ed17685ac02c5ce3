/*
 * Registers a proxy's pointer in COM's global interface table and keeps the cookie, so another
 * thread can get its own proxy through getInterface. finalize revokes the registration.
 */
package com.bravoria.rjcb;

import java.io.IOException;

public class GlobalInterfaceCookie {
  static {
    NativeObject.LoadRJCB(null);
  }
  private long git_cookie;

  private GlobalInterfaceCookie() {
  }

  public GlobalInterfaceCookie(Object obj) throws IOException {
    // Each entry point first sets up this thread's RJCB data before it calls native code.
    MultithreadingSupport.getThreadLocalData();

    MultithreadedComObjectProxy proxy = (MultithreadedComObjectProxy)obj;

    git_cookie = NativeObject.RegisterInterfaceInGlobal(proxy.nativeObject(null));
  }

  protected void finalize() throws Throwable {
    super.finalize();
    MultithreadingSupport.getThreadLocalData();
    NativeObject.RevokeInterfaceFromGlobal(git_cookie);
  }

  public MultithreadedComObjectProxy getInterface() throws IOException {
    MultithreadingSupport.getThreadLocalData();

    return( new MultithreadedComObjectProxy(NativeObject.GetInterfaceFromGlobal(git_cookie)) );
  }
}

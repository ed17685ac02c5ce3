/*
 * Holds a process-wide flag and one ThreadLocalData per thread, created on that thread's first
 * getThreadLocalData call. enable sets the flag, informs native code and the utilities, then sets
 * up the calling thread.
 */
package com.bravoria.rjcb;

class MultithreadingSupport {
  private static boolean enabled = false;
  private static ThreadLocal threadLocal = new ThreadLocal() {
      protected synchronized Object initialValue() {
        return(ThreadLocalData.newInstance());
      }
    };

  static boolean isEnabled() {
    return(enabled);
  }

  static void enable() {
    enabled = true;
    NativeObject.EnableMultithreadingSupport();
    RJCBUtilities.EnableMultithreadingSupport();
    RJCBTrace.println("Multithreading support has been enabled.");
    getThreadLocalData();
  }

  static ThreadLocalData getThreadLocalData() {
    return((ThreadLocalData)threadLocal.get());
  }
}

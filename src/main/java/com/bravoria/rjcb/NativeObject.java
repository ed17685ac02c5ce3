/*
 * Declares the JNI entry points of the RJCB runtime and loads that runtime once. LoadRJCB must
 * succeed before any native method is called, and the static blocks of the proxy classes call it
 * with null. The native calls cover creating objects, QueryInterface and Release, enumerators, and
 * the global interface table.
 */
package com.bravoria.rjcb;

import java.io.IOException;

class NativeObject {
  private static boolean rjcb_is_loaded = false;
  
  static synchronized void LoadRJCB(String rjcb_dll_path) {
    // Later calls return at once; a path given after loading is only traced, never loaded.
    if (rjcb_is_loaded) {
      if (rjcb_dll_path != null) {
        RJCBTrace.println("LoadRJCB: ignoring request to load \"" + rjcb_dll_path + 
          "\" since the RJCB runtime dll is already loaded.");
      }
      
      return;
    }

    try {
      if (rjcb_dll_path == null) {
        // A null path loads the library by name from java.library.path. Otherwise the path is
        // loaded as given and must be absolute, as System.load requires.
        System.loadLibrary("RJCB");
      } else {
        System.load(rjcb_dll_path);
      }
      Initialize(RJCBVersion.RJCB_MAJOR_VERSION, RJCBVersion.RJCB_MINOR_VERSION);
      // Set only after Initialize succeeds, so a failed load or initialization leaves it false and
      // a later call tries again.
      rjcb_is_loaded = true;
      // Sets up the thread-local data for the loading thread
      MultithreadingSupport.getThreadLocalData();
      RJCBTrace.printThread();
      if (rjcb_dll_path == null) {
        RJCBTrace.println("Successfully loaded the RJCB runtime dll.");
      } else {
        RJCBTrace.println("Successfully loaded the RJCB runtime dll: \"" +
          rjcb_dll_path + "\"");
      }
    } catch (Throwable t) {
      // Any failure, including UnsatisfiedLinkError, is rethrown as an unchecked RuntimeException
      // that carries the cause's message.
      RuntimeException e = new RuntimeException("Unable to load the Rational Java/COM bridge runtime dll: " + t.getMessage());
      RJCBTrace.printThread();
      RJCBTrace.printException(e);
      throw(e);
    }
    
  }

  public static boolean isRJCBLoaded() {
    return rjcb_is_loaded;
  }
  
  static native void Initialize(int major, int minor) throws IOException ;
  static native void Finalize() throws IOException ;
  static synchronized native void LoadBridge(String bridge_name, String bridge_id, String bridge_version) throws IOException ;

  /**
   * @return The absolute file path of the loaded DLL
   */
  static synchronized native String LoadRJCBridge(String bridge_name, String bridge_id, String bridge_version) throws IOException ;
  
  static native long NewInstance(String clsid, String iid, Object com_object) throws IOException ;
  static native long NewUnknown(Object com_object) throws IOException;
  static native long QueryInterface(long native_object, String iid) throws IOException ;
  static native long QueryUnknown(long native_object) throws IOException ;
  static native void Release(long native_object) throws IOException ;
  static native void ReleaseInSTA(long native_object);
  static native void ReleaseAll();
  static native Object EnumNext(long native_enum);
  static native long EnumClone(long native_enum);
  static native Object GetJavaObject(long native_object);
  static native String CLSIDFromProgID(String prog_id) throws IOException ;
  
  static native void EnableMultithreadingSupport();
  static native boolean IsRjcbInMtaOnly();
  static native void InitializeComThread() throws IOException ;
  static native long RegisterInterfaceInGlobal(long native_object) throws IOException ;
  static native void RevokeInterfaceFromGlobal(long git_cookie) throws IOException ;
  static native long GetInterfaceFromGlobal(long git_cookie) throws IOException ;
}

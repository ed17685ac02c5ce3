/*
 * Wraps one native COM interface pointer in a Java object and owns a reference to it. The static
 * block loads the native runtime first. The pointer comes from creating a COM object, from
 * adopting a pointer, or from querying another proxy or J-Integra object for an interface. The
 * object's IUnknown pointer is cached lazily for identity. release() or the finalizer frees both
 * pointers and zeroes them, so a second pass does nothing.
 */
package com.bravoria.rjcb;

import com.linar.jintegra.Dispatch;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ComObjectProxy implements INativeObject {
  protected long native_object = 0;
  long native_unknown = 0;

  static {
    NativeObject.LoadRJCB(null);
  }
  
  public ComObjectProxy(String clsid, String iid) throws IOException {
    native_object = NativeObject.NewInstance(clsid,iid,this);
  }

  /**
   * Adopts an existing pointer as is, without querying it; zero is rejected with
   * NullPointerException.
   */
  public ComObjectProxy(long native_object) {
    if (native_object == 0) {
      throw new NullPointerException();
    }
    this.native_object = native_object;
  }

  /**
   * Casts to ComObjectProxy first. On failure, J-Integra object references are converted through
   * the J-Integra service, and if that fails too the original ClassCastException is rethrown.
   */
  private static long get_native_object(Object com_proxy_object) throws IOException {
    try {
      return( ((ComObjectProxy)com_proxy_object).nativeObject(null) );
    } catch (ClassCastException cce) {
      // Try to determine if the object is some other Java-COM bridge...
      try {
        if (Dispatch.isObjRef(com_proxy_object)) {
          long native_object = RJCBUtilities.getJIntegraService().ComProxy(com_proxy_object);
          NativeObject.Release(native_object);
          return(native_object);
        }
      } catch (Throwable t) {
      }
      throw cce;
    }
  }

  protected ComObjectProxy(Object com_proxy_object, String iid) throws IOException {
    native_object = NativeObject.QueryInterface(get_native_object(com_proxy_object),iid);
  }

  /**
   * COM gives one IUnknown pointer for every interface of an object, so proxies for different
   * interfaces of one object hash alike. A failed query leaves the field zero and the hash 0, and
   * the query is tried again on the next call.
   */
  public final int hashCode() {
    if (native_unknown == 0) {
      try {
        native_unknown = NativeObject.QueryUnknown(native_object);
      } catch (Throwable t) {
      }
    }
    return((int)native_unknown);
  }

  public final boolean equals(Object obj) {
    if (obj instanceof ComObjectProxy) {
      ComObjectProxy proxy = (ComObjectProxy)obj;
      return(this.hashCode() == proxy.hashCode());
    }
    return(false);
  }

  protected void finalize() throws Throwable {
    this.finalizeInSTA();
  }

  /**
   * ReleaseInSTA declares no checked exception. Zeroing each field keeps release() from freeing it
   * again.
   */
  protected void finalizeInSTA() throws Throwable {
    if (native_object != 0) {
      NativeObject.ReleaseInSTA(native_object);
      native_object = 0;
    }
    if (native_unknown != 0) {
      NativeObject.ReleaseInSTA(native_unknown);
      native_unknown = 0;
    }
    super.finalize();
  }

  protected static void release(long native_object) throws IOException {
    releaseInSTA(native_object);
  }

  protected static void releaseInSTA(long native_object) {
    if (native_object != 0) {
      NativeObject.ReleaseInSTA(native_object);
    }
  }

  /**
   * Does the same work as the finalizer, but through Release, which may throw IOException.
   */
  public void release() throws IOException {
    if (native_object != 0) {
      NativeObject.Release(native_object);
      native_object = 0;
    }
    if (native_unknown != 0) {
      NativeObject.Release(native_unknown);
      native_unknown = 0;
    }
  }

  protected long QueryInterface(String iid) throws IOException {
    return(NativeObject.QueryInterface(native_object,iid));
  }
  
  protected static void loadBridge(String bridge_name, String bridge_id, String bridge_version) {
    try {
      NativeObject.LoadBridge(bridge_name,bridge_id,bridge_version);
      RJCBTrace.printThread();
      RJCBTrace.println("Successfully loaded \"" + bridge_name + "\".");
    } catch (Throwable t) {
      RuntimeException e = new RuntimeException("Unable to load the " + bridge_name + " dll: " + t.getMessage());
      RJCBTrace.printThread();
      RJCBTrace.printException(e);
      throw(e);
    }
  }

  protected static String loadRJCBridge(String bridge_name, String bridge_id, String bridge_version) {
    try {
      String bridgeDllPath = NativeObject.LoadRJCBridge(bridge_name,bridge_id,bridge_version);
      RJCBTrace.printThread();
      RJCBTrace.println("Successfully loaded \"" + bridge_name + "\".");
      return bridgeDllPath;
    } catch (Throwable t) {
      RuntimeException e = new RuntimeException("Unable to load the " + bridge_name + " dll: " + t.getMessage());
      RJCBTrace.printThread();
      RJCBTrace.printException(e);
      throw(e);
    }
  }

  public long nativeObject(Class _interface) {
    return(native_object);
  }

  protected static class NewEnum implements Enumeration, Cloneable {
    private long native_enum = 0;
    private Object next_object = null;

    private NewEnum() {
    }

    /**
     * Reads one element ahead, and null from EnumNext marks the end. With two items, the
     * constructor holds the first. Each nextElement returns the held item and fetches the next
     * one. The second call fetches null, so hasMoreElements turns false.
     */
    public NewEnum(long native_enum) {
      this.native_enum = native_enum;
      next_object = NativeObject.EnumNext(native_enum);
    }

    protected void finalize() throws Throwable {
      NativeObject.Release(native_enum);
      super.finalize();
    }

    protected Object clone() throws CloneNotSupportedException {
      NewEnum result = (NewEnum)super.clone();
      // The copy shares next_object but owns its own cloned native enumerator, which its own
      // finalize releases.
      result.native_enum = NativeObject.EnumClone(this.native_enum);
      if (result.native_enum == 0) {
        throw new NullPointerException();
      }
      return(result);
    }

    public boolean hasMoreElements() {
      return(next_object != null);
    }

    public Object nextElement() {
      if (next_object == null) {
        throw new NoSuchElementException();
      }
      Object result = next_object;
      next_object = NativeObject.EnumNext(native_enum);
      return(result);
    }
  }
}

package com.bravoria.rjcb;

import com.linar.jintegra.Dispatch;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

// Provide utilities that can/might be called many times when executing
// RJCB code.

public class RJCBUtilities
{
  // Private constructor so that this class cannot be instantiated.
  private RJCBUtilities ()
  {
  }

  // For efficiency, retrieve and cache the RJCB bridge JIntegra service object.
  static IJIntegraService getJIntegraService ()
  {
    // A failed creation leaves the_service null, so the next call tries again.
    if (the_service == null)
    {
      try
      {
        final String JIntegraServiceCLSID = "E9837B3C-543E-47ca-AE24-A65D7EE06235";
        the_service = new IJIntegraServiceProxy(
          JIntegraServiceCLSID, "localhost", null);
        RJCBTrace.println("Successfully loaded the RJCB bridge JIntegra service.");
      }
      catch (Throwable t)
      {
        RuntimeException e = new RuntimeException(
          "cannot create RJCB bridge JIntegra service");
        RJCBTrace.printException(e);
        throw e;
      }
    }
    return the_service;
  }
  static private IJIntegraService the_service = null;

  // Optionally enable multi-threading support for the interface id cache.
  private static Map cache = new HashMap(200, 0.5f);
  /**
   * The cache starts with capacity 200 and load factor 0.5, so it resizes only after 100 entries.
   * The wrap must happen before other threads use the cache.
   */
  static void EnableMultithreadingSupport ()
  {
    cache = Collections.synchronizedMap(cache);
  }

  // Get the CLSID and IID of the given COM interface.
  static String[] getInterfaceIds (Class iface)
  {
    // Only bridged interfaces are cached. For other interfaces null is returned, and the
    // reflection lookup repeats on every call.
    String[] result = null;
    Object value = cache.get(iface);
    if (value == null)
    {
      try
      {
        // These must be public static fields. A failing static initializer is rethrown as
        // ExceptionInInitializerError. Any other error is traced and treated as not bridged.
        String clsid = (String) iface.getField("CLSID").get(null);
        String iid   = (String) iface.getField("IID").get(null);
        // A bridged interface must also declare a BRIDGECLASS field.
        Class bridgeClass = (Class) iface.getField("BRIDGECLASS").get(null);
        result = new String[2];
        result[0] = clsid;
        result[1] = iid;
        // The same array is returned to every caller for this interface, so callers must not
        // modify it.
        cache.put(iface, result);
      }
      catch (NoSuchFieldException nsfe)
      {
        // Do nothing, this is not an RJCB-bridged class, assume the default.
      }
      catch (ExceptionInInitializerError eiie)
      {
        RJCBTrace.printException(eiie);
        throw eiie;
      }
      catch (Throwable t)
      {
        RJCBTrace.printException(t);
      }
    }
    else
    {
      result = (String[]) value;
    }
    return result;
  }

  // Get the CLSID and IID of the RJCB-bridged COM interface these Java classes
  // represent, or return null if this is not an RJCB-bridged class.
  static public String[] getComProxyIds (Class cls)
  {
    // Checks the interfaces declared by the class, then by each superclass, nearest class first.
    // Super-interfaces are not examined. The first bridged match is returned.
    Class c;
    for (c = cls; c != null; c = c.getSuperclass())
    {
      Class[] ifaces = c.getInterfaces();
      for (int i = 0; i < ifaces.length; i++)
      {
        String[] result = getInterfaceIds(ifaces[i]);
        if (result != null)
        {
          if (RJCBTrace.enabled)
          {
            RJCBTrace.println("getComProxyIds(): iface=" +
                              ifaces[i].getName());
          }
          return result;
        }
      }
    }
    return null;
  }

  // Given a Java Object which represents a COM object, produce a result
  // object which may be more appropriate for use with the JIntegra tools.
  static public Object toJIntegraProxy (Object obj) throws IOException
  {
    if (RJCBTrace.enabled)
    {
      if (obj == null)
      {
        RJCBTrace.println("toJIntegraProxy(): obj=null");
      }
      else
      {
        RJCBTrace.println("toJIntegraProxy(): obj=" + obj.toString());
      }
    }

    // If input is null, output is null.
    if (obj == null) return null;

    // If JIntegra is already proxying for this object, then simply return it.
    if (Dispatch.isObjRef(obj)) return obj;

    long native_object;
    // If RJCB is already proxying for this object, then get the proxied COM
    // pointer!
    if (obj instanceof INativeObject)
    {
      // For an object RJCB already wraps, the existing COM pointer is reused through QueryUnknown
      // instead of creating a new native object.
      native_object = NativeObject.QueryUnknown(((INativeObject)obj).nativeObject(null));
    }
    else
    {
      // For RJCB-bridged interfaces, create a new native object appropriate
      // for the interface provided.
      String[] com_proxy_ids = getComProxyIds(obj.getClass());
      // Objects with no bridged interface are passed through unchanged.
      if (com_proxy_ids == null)
      {
        return obj;
      }
      // Create a native object with these class and interface IDs.
      native_object = NativeObject.NewInstance(
        com_proxy_ids[0], com_proxy_ids[1], obj);
    }
    // Let the JIntegra service convert the native object into a JIntegra proxy.
    Object result = getJIntegraService().Unknown((int) native_object);
    if (RJCBTrace.enabled)
    {
      RJCBTrace.println("toJIntegraProxy(): result=" + result.toString());
    }
    return result;
  }

  // Does obj represent the provided ComObjectProxy type of proxy?
  static public boolean isJNIProxy (Object obj)
  {
    return obj instanceof ComObjectProxy;
  }

  // Given an "intended to be type" object, produce another "intended to be
  // type" object which is more appropriate for use by RJCB.
  static public Object toJNIProxy (Object obj) throws IOException
  {
    if (RJCBTrace.enabled)
    {
      if (obj == null)
      {
        RJCBTrace.println("toJNIProxy(): obj=null");
      }
      else
      {
        RJCBTrace.println("toJNIProxy(): obj=" + obj.toString());
      }
    }

    // If input is null, output is null.
    if (obj == null) return null;

    // If this object already is an RJCB-created proxy, simply return it!
    if (obj instanceof INativeObject) return obj;

    long native_object;
    // A JIntegra proxy and a plain Java object both go through ComProxy. Only bridged Java objects
    // are returned as they are.
    if (Dispatch.isObjRef(obj))
    {
      // Let the JIntegra service convert the JIntegra proxy into a native
      // object.
      native_object = getJIntegraService().ComProxy(obj);
    }
    else
    {
      // RJCB-bridged objects are returned unchanged.
      String[] com_proxy_ids = getComProxyIds(obj.getClass());
      if (com_proxy_ids != null) return obj;

      // Let the JIntegra service convert the object into a native object.
      native_object = getJIntegraService().ComProxy(obj);
    }

    Object result = new ComObjectProxy(native_object);
    if (RJCBTrace.enabled)
    {
      RJCBTrace.println("toJNIProxy(): result=" + result.toString());
    }
    return result;
  }

  // Given an "intended to be type" object, perhaps produce the original java
  // object.
  static public Object fromProxy (Object obj) throws IOException
  {
    // 0 means "not a proxy". The value stays 0 when obj is neither a ComObjectProxy nor a JIntegra
    // reference, or when that check throws.
    long native_object = 0;

    if (RJCBTrace.enabled)
    {
      if (obj == null)
      {
        RJCBTrace.println("fromProxy(): obj=null");
      }
      else
      {
        RJCBTrace.println("fromProxy(): obj=" + obj.toString());
      }
    }

    // If input is null, output is null.
    if (obj == null) return null;

    if (obj instanceof ComObjectProxy)
    {
      native_object = ((ComObjectProxy)obj).nativeObject(null);
    }
    else
    {
      try
      {
        // Determine if obj is a COM proxy, and thus receive the obj hashcode.
        if (Dispatch.isObjRef(obj))
        {
          Dispatch disp_obj = new Dispatch(obj);
          native_object = disp_obj.hashCode();
        }
      }
      catch (Throwable t)
      {
        RJCBTrace.printException(t);
      }
    }

    if (0L == native_object)
    {
      // Not a proxy!
      return obj;
    }

    Object result = NativeObject.GetJavaObject(native_object);

    // If no Java object is registered for this pointer, the proxy itself is returned.
    if (result == null) return obj;

    if (RJCBTrace.enabled)
    {
      RJCBTrace.println("fromProxy(): result=" + result.toString());
    }
    return result;
  }

  // Retrieve the CLSID from the given ProgID.
  static public String CLSIDFromProgID (String prog_id) throws IOException
  {
    // Loads the native library on demand, with the default path, before the ProgID lookup.
    if (!NativeObject.isRJCBLoaded()) NativeObject.LoadRJCB(null);
    if (RJCBTrace.enabled)
    {
      if (prog_id == null)
      {
        RJCBTrace.println("CLSIDFromProgID(): prog_id=null");
      }
      else
      {
        RJCBTrace.println("CLSIDFromProgID(): prog_id=\"" +
                          prog_id + "\"");
      }
    }

    String result = NativeObject.CLSIDFromProgID(prog_id);

    if (RJCBTrace.enabled)
    {
      RJCBTrace.println("CLSIDFromProgID(): result=\"" + result + "\"");
    }
    return result;
  }

  // Clone the RJCB NewEnum enumerator object.
  public static Enumeration clone_NewEnum (Enumeration e)
  {
    // Returns null when cloning is not supported. An e that is not a ComObjectProxy.NewEnum throws
    // ClassCastException.
    Enumeration result = null;

    try
    {
      result = (Enumeration)(((ComObjectProxy.NewEnum)e).clone());
    }
    catch (CloneNotSupportedException cnse)
    {
    }
    return result;
  }

  // Manually (programmatically) release the COM interface.
  static public void release (Object obj) throws IOException
  {
    ((ComObjectProxy)obj).release();
  }

  // Release all COM objects which have yet to be released.
  static public void releaseAll ()
  {
    // Does nothing if the native library was never loaded, so the library is never loaded just to
    // release.
    if (NativeObject.isRJCBLoaded()) NativeObject.ReleaseAll();
  }

  // Explicitly load the RJCB native DLL file.
  static public void loadRJCB (String rjcb_dll_path)
  {
    NativeObject.LoadRJCB(rjcb_dll_path);
  }

  // Force (instantiate) the bridge classes needed by the given RJCB-bridged
  // class.
  static public void forceBridgeLoad (Class cls)
  {
    // Recursing into each interface reaches its super-interfaces, so the ids of every bridged
    // interface in the hierarchy are cached.
    Class c;
    for (c = cls; c != null; c = c.getSuperclass())
    {
      Class[] ifaces = c.getInterfaces();
      for (int i = 0; i < ifaces.length; i++)
      {
        Class iface = ifaces[i];
        getInterfaceIds(iface);
        forceBridgeLoad(iface);
      }
    }
  }
}

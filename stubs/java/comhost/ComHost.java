/*
 * Stand-in for COM and for the Windows runtime DLL behind com.bravoria.rjcb.NativeObject: the
 * native library libRJCB.so (stubs/native/rjcb.c) hands each NativeObject call on to the static
 * method of the same name here. It keeps the COM servers registered with it, a table of COM objects
 * with their reference counts, and the global interface table.
 */
package comhost;

import com.bravoria.rjcb.ComException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComHost {
  static final String IUNKNOWN = "00000000-0000-0000-C000-000000000046";
  static final String IDISPATCH = "00020400-0000-0000-C000-000000000046";
  static final String IENUMVARIANT = "00020404-0000-0000-C000-000000000046";
  static final String SERVICE_CLSID = "E9837B3C-543E-47ca-AE24-A65D7EE06235";

  static final int E_POINTER = 0x80004003;
  static final int E_NOINTERFACE = 0x80004002;
  static final int E_INVALIDARG = 0x80070057;
  static final int REGDB_E_CLASSNOTREG = 0x80040154;
  static final int CO_E_CLASSSTRING = 0x800401F3;
  static final int CO_E_SERVER_EXEC_FAILURE = 0x80080005;
  static final String SOURCE = "ComHost";

  // Server classes by CLSID, CLSIDs by ProgID, objects by each of their pointers, pointers by cookie.
  private static Map<String, Class<?>> classes = new HashMap<>();
  private static Map<String, String> progIds = new HashMap<>();
  private static Map<Long, ComObject> pointers = new HashMap<>();
  private static Map<Long, Long> cookies = new HashMap<>();
  private static final ThreadLocal<Boolean> comThread = ThreadLocal.withInitial(() -> false);
  private static long last = 0;

  /** Records a COM server class, as installing a COM server does. */
  public static void register(String progId, String clsid, Class<?> implementation) {
    progIds.put(progId, clsid);
    classes.put(key(clsid), implementation);
  }

  public static void Initialize(int major, int minor) {
    classes.put(key(SERVICE_CLSID), JIntegraService.class);
  }

  public static void InitializeComThread() {
    comThread.set(true);
  }

  public static boolean IsRjcbInMtaOnly() {
    return Boolean.getBoolean("rjcb.mtaOnly");
  }

  public static void EnableMultithreadingSupport() {
    classes = Collections.synchronizedMap(classes);
    progIds = Collections.synchronizedMap(progIds);
    pointers = Collections.synchronizedMap(pointers);
    cookies = Collections.synchronizedMap(cookies);
  }

  public static void LoadBridge(String name, String id, String version) throws IOException {
    LoadRJCBridge(name, id, version);
  }

  /** Loads the library of that name from a folder of java.library.path and answers its path. */
  public static String LoadRJCBridge(String name, String id, String version) throws IOException {
    String file = System.mapLibraryName(name);
    for (String folder : System.getProperty("java.library.path").split(File.pathSeparator)) {
      File library = new File(folder, file).getAbsoluteFile();
      if (library.isFile()) {
        System.load(library.getPath());
        return library.getPath();
      }
    }
    throw new IOException(file + " is not on java.library.path");
  }

  public static String CLSIDFromProgID(String progId) throws ComException {
    String clsid = progIds.get(progId);
    if (clsid == null) {
      throw new ComException(CO_E_CLASSSTRING, SOURCE, "Invalid class string: " + progId);
    }
    return clsid;
  }

  /**
   * A registered CLSID makes a new instance of its server class; otherwise obj implements the
   * object when one of its interfaces is bridged under that CLSID.
   */
  public static long NewInstance(String clsid, String iid, Object obj) throws ComException {
    Class<?> server = classes.get(key(clsid));
    ComObject object;
    if (server != null) {
      try {
        object = new ComObject(server.getDeclaredConstructor().newInstance(), false, false);
      } catch (ReflectiveOperationException e) {
        throw new ComException(CO_E_SERVER_EXEC_FAILURE, SOURCE, e.toString());
      }
    } else if (obj != null && implementsId(obj.getClass(), "CLSID", key(clsid))) {
      object = new ComObject(obj, true, false);
    } else {
      throw new ComException(REGDB_E_CLASSNOTREG, SOURCE, "Class not registered: " + clsid);
    }
    return query(object, iid);
  }

  public static long NewUnknown(Object obj) throws ComException {
    return query(new ComObject(obj, true, true), IUNKNOWN);
  }

  public static long QueryInterface(long pointer, String iid) throws ComException {
    return query(object(pointer), iid);
  }

  public static long QueryUnknown(long pointer) throws ComException {
    return query(object(pointer), IUNKNOWN);
  }

  /** Counts one more reference on the pointer's object. */
  public static long addRef(long pointer) throws ComException {
    ComObject object = object(pointer);
    synchronized (object) {
      object.references++;
    }
    return pointer;
  }

  public static void Release(long pointer) throws ComException {
    if (pointer == 0) {
      return;
    }
    ComObject object = object(pointer);
    synchronized (object) {
      if (--object.references == 0) {
        object.interfaces.values().forEach(pointers::remove);
      }
    }
  }

  public static void ReleaseInSTA(long pointer) {
    try {
      Release(pointer);
    } catch (ComException e) {
    }
  }

  public static void ReleaseAll() {
    pointers.clear();
  }

  public static Object EnumNext(long enumerator) throws ComException {
    return ((Enumerator) object(enumerator).implementation).next();
  }

  public static long EnumClone(long enumerator) throws ComException {
    ComObject object = pointers.get(enumerator);
    if (object == null || !(object.implementation instanceof Enumerator)) {
      return 0;
    }
    Enumerator original = (Enumerator) object.implementation;
    return query(new ComObject(new Enumerator(original.items, original.index), false, false), IENUMVARIANT);
  }

  /** The Java object behind the pointer where it came from one, else null. */
  public static Object GetJavaObject(long pointer) throws ComException {
    ComObject object = object(pointer);
    return object.fromJava ? object.implementation : null;
  }

  public static long RegisterInterfaceInGlobal(long pointer) throws ComException {
    long cookie = next();
    cookies.put(cookie, addRef(pointer));
    return cookie;
  }

  public static long GetInterfaceFromGlobal(long cookie) throws ComException {
    return addRef(cookie(cookies.get(cookie)));
  }

  public static void RevokeInterfaceFromGlobal(long cookie) throws ComException {
    Release(cookie(cookies.remove(cookie)));
  }

  /** The Java object that implements the pointer's object. */
  public static Object implementation(long pointer) throws ComException {
    return object(pointer).implementation;
  }

  private static long cookie(Long pointer) throws ComException {
    if (pointer == null) {
      throw new ComException(E_INVALIDARG, SOURCE, "Unknown cookie");
    }
    return pointer;
  }

  private static ComObject object(long pointer) throws ComException {
    ComObject object = pointers.get(pointer);
    if (object == null) {
      throw new ComException(E_POINTER, SOURCE, "Invalid pointer: " + pointer);
    }
    return object;
  }

  /**
   * Answers the object's pointer for the interface, made on first request, and counts a reference.
   * Asked for IEnumVARIANT, an Iterable answers a new enumerator over its items instead.
   */
  private static long query(ComObject object, String iid) throws ComException {
    String key = key(iid);
    boolean supported = key.equals(IUNKNOWN) || !object.unknownOnly
        && (key.equals(IDISPATCH) || implementsId(object.implementation.getClass(), "IID", key));
    if (!supported && !object.unknownOnly && key.equals(IENUMVARIANT) && object.implementation instanceof Iterable) {
      List<Object> items = new ArrayList<>();
      ((Iterable<?>) object.implementation).forEach(items::add);
      return query(new ComObject(new Enumerator(items, 0), false, false), IENUMVARIANT);
    }
    if (!supported) {
      throw new ComException(E_NOINTERFACE, SOURCE, "No such interface supported: " + iid);
    }
    synchronized (object) {
      Long pointer = object.interfaces.get(key);
      if (pointer == null) {
        pointer = next();
        object.interfaces.put(key, pointer);
        pointers.put(pointer, object);
      }
      object.references++;
      return pointer;
    }
  }

  /** Whether a Java interface of the class, its superclasses or their interfaces holds the id in that field. */
  private static boolean implementsId(Class<?> c, String field, String key) {
    if (c == null) {
      return false;
    }
    for (Class<?> i : c.getInterfaces()) {
      try {
        Object id = i.getField(field).get(null);
        if (id instanceof String && key.equals(key((String) id))) {
          return true;
        }
      } catch (ReflectiveOperationException e) {
      }
      if (implementsId(i, field, key)) {
        return true;
      }
    }
    return implementsId(c.getSuperclass(), field, key);
  }

  /** GUIDs compare case-insensitively, with or without braces. */
  private static String key(String guid) {
    return guid.replace("{", "").replace("}", "").toUpperCase();
  }

  private static synchronized long next() {
    return ++last;
  }

  /** A COM object: what implements it, and a pointer for each interface handed out. */
  private static class ComObject {
    final Object implementation;
    final boolean fromJava;
    final boolean unknownOnly;
    final Map<String, Long> interfaces = new HashMap<>();
    int references = 0;

    ComObject(Object implementation, boolean fromJava, boolean unknownOnly) {
      this.implementation = implementation;
      this.fromJava = fromJava;
      this.unknownOnly = unknownOnly;
    }
  }

  interface IEnumVARIANT {
    String IID = IENUMVARIANT;
  }

  /** What implements an enumerator: the items of a collection and the place in them. */
  private static class Enumerator implements IEnumVARIANT {
    final List<Object> items;
    int index;

    Enumerator(List<Object> items, int index) {
      this.items = items;
      this.index = index;
    }

    synchronized Object next() {
      return index < items.size() ? items.get(index++) : null;
    }
  }
}

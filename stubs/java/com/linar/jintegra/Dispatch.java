/*
 * Stand-in for J-Integra's Dispatch: a J-Integra object reference holds one pointer of the COM
 * stand-in, comhost.ComHost, with its reference, and calls the members of the Java object that
 * implements that COM object.
 */
package com.linar.jintegra;

import comhost.ComHost;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Dispatch {
  // DISP_E_PARAMNOTFOUND, which a type-10 variant holds for an argument left out.
  private static final Long MISSING = 0x80020004L;

  private long pointer = 0;
  private String iid;
  private final Map<String, Set<Object>> listeners = new HashMap<>();

  public Dispatch() {
  }

  /** Another reference to the pointer. */
  public Dispatch(long pointer) throws IOException {
    this.pointer = ComHost.addRef(pointer);
  }

  public Dispatch(Object obj) throws IOException {
    this(((Dispatch) obj).pointer);
    iid = ((Dispatch) obj).iid;
  }

  public Dispatch(Object obj, String iid) throws IOException {
    pointer = ComHost.QueryInterface(((Dispatch) obj).pointer, iid);
    this.iid = iid;
  }

  /** Creates the object; the host must name this machine. */
  public Dispatch(String clsid, String iid, String host, AuthInfo authInfo) throws IOException {
    InetAddress address = InetAddress.getByName(host);
    if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null) {
      throw new UnknownHostException(host + " is not this machine");
    }
    pointer = ComHost.NewInstance(clsid, iid, null);
    this.iid = iid;
  }

  public static boolean isObjRef(Object obj) {
    return obj instanceof Dispatch && ((Dispatch) obj).pointer != 0;
  }

  /** The pointer held. */
  public int hashCode() {
    return (int) pointer;
  }

  public void addListener(String iidStr, Object theListener, Object theSource) throws IOException {
    listeners.computeIfAbsent(iidStr, k -> new HashSet<>()).add(theListener);
  }

  public void removeListener(String iidStr, Object theListener) throws IOException {
    Set<Object> kept = listeners.get(iidStr);
    if (kept != null) {
      kept.remove(theListener);
    }
  }

  /** params holds the member's in-values, then the one-element array that receives its result. */
  protected void vtblInvoke(String name, int slot, Object[] params) throws IOException {
    InterfaceDesc desc = InterfaceDesc.get(iid);
    MemberDesc member = desc.members[slot - desc.firstSlot];
    int in = member.parameterTypes.length;
    Object result = call(member, Arrays.copyOf(params, in));
    if (params.length > in) {
      Array.set(params[in], 0, result);
    }
  }

  /** The 1-based place of the member in its interface. */
  public int getDispatchIdOfName(String name) throws NoSuchFieldException {
    MemberDesc[] members = InterfaceDesc.get(iid).members;
    for (int i = 0; i < members.length; i++) {
      if (members[i].name.equals(name)) {
        return i + 1;
      }
    }
    throw new NoSuchFieldException(name);
  }

  public Variant invoke(String name, int dispid, long kind, Variant[] args) throws IOException {
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      values[i] = (args[i].type == 10 && MISSING.equals(args[i].value)) ? null : args[i].value;
    }
    return new Variant(name, 12, call(InterfaceDesc.get(iid).members[dispid - 1], values));
  }

  private Object call(MemberDesc member, Object[] args) throws IOException {
    Object target = ComHost.implementation(pointer);
    try {
      return target.getClass().getMethod(member.name, member.parameterTypes).invoke(target, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new AutomationException(member.name + ": " + e.getCause());
    } catch (ReflectiveOperationException | IllegalArgumentException e) {
      throw new AutomationException(member.name + ": " + e);
    }
  }
}

/* Stand-in for J-Integra's InterfaceDesc: the members of each interface, by IID, in vtable order. */
package com.linar.jintegra;

import java.util.HashMap;
import java.util.Map;

public class InterfaceDesc {
  private static final Map<String, InterfaceDesc> interfaces = new HashMap<>();

  final int firstSlot;
  final MemberDesc[] members;

  private InterfaceDesc(int firstSlot, MemberDesc[] members) {
    this.firstSlot = firstSlot;
    this.members = members;
  }

  public static synchronized void add(String iid, Class proxyClass, Object unused, int firstSlot, MemberDesc[] members) {
    interfaces.put(iid, new InterfaceDesc(firstSlot, members));
  }

  static synchronized InterfaceDesc get(String iid) {
    return interfaces.get(iid);
  }
}

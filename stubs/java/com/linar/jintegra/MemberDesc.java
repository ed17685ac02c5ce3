/* Stand-in for J-Integra's MemberDesc: one member of an interface, its name and Java parameter types. */
package com.linar.jintegra;

public class MemberDesc {
  final String name;
  final Class[] parameterTypes;

  public MemberDesc(String name, Class[] parameterTypes, Param[] params) {
    this.name = name;
    this.parameterTypes = parameterTypes;
  }
}

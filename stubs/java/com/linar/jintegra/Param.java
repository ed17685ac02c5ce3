/* Stand-in for J-Integra's Param, the description of one parameter of an interface member; the stand-in calls members by their Java parameter types alone. */
package com.linar.jintegra;

public class Param {
  public Param(String name, int type, int kind, int size, Object a, Object b) {
  }
}

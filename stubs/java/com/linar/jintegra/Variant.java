/* Stand-in for J-Integra's Variant: a named value of a COM type (12 an object, 10 an error code). */
package com.linar.jintegra;

public class Variant {
  final int type;
  final Object value;

  public Variant(String name, int type, long value) {
    this(name, type, (Object) value);
  }

  public Variant(String name, int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public Object getVARIANT() {
    return value;
  }
}

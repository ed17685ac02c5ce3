/*
 * Declares a COM service interface, by IID, whose Unknown call turns an int COM pointer into a
 * Java object and whose ComProxy call does the reverse.
 */
package com.bravoria.rjcb;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

public interface IJIntegraService {
  public static final int IID3beb85c6_de74_4bdd_8b16_fb705e16055d = 0x1;
  public static final int xxDummy = 0;
  public static final String IID = "3beb85c6-de74-4bdd-8b16-fb705e16055d";
  public static final String DISPID_1_NAME = "Unknown";
  public static final String DISPID_2_NAME = "ComProxy";
  public Object Unknown(int com_pointer) throws IOException, AutomationException;
  public int ComProxy(Object unk) throws IOException, AutomationException;
}

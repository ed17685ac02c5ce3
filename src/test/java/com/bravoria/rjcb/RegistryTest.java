/*
 * Checks ProgID lookup, the text of a ComException with and without a source, and loading bridge
 * libraries by name from java.library.path.
 */
package com.bravoria.rjcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistryTest {
  @BeforeClass
  public static void start() {
    Fixtures.registerServer();
    RJCBUtilities.loadRJCB(null);
  }

  @Test
  public void findsTheClsidOfAProgId() throws Exception {
    assertEquals(Fixtures.SERVER_CLSID, RJCBUtilities.CLSIDFromProgID(Fixtures.SERVER_PROGID));

    ComException e = assertThrows(ComException.class, () -> RJCBUtilities.CLSIDFromProgID("Tests.Nothing"));
    // CO_E_CLASSSTRING, which ComHost throws for an unregistered ProgID, with "ComHost" as source.
    assertEquals(0x800401F3, e.getCode());
    assertEquals("ComHost", e.getSource());
    // toString shows the code as lowercase hex, then the source, then the description.
    assertEquals("com.bravoria.rjcb.ComException: HRESULT=0x800401f3: ComHost: " + e.getDescription(), e.toString());
  }

  @Test
  public void describesAComExceptionWithoutSource() {
    // -1 prints as 0xffffffff; without a source, the description follows the code directly.
    assertEquals("com.bravoria.rjcb.ComException: HRESULT=0xffffffff: d", new ComException(-1, null, "d").toString());
  }

  @Test
  public void loadsBridges() {
    // loadRJCBridge answers the absolute path of the library file it found.
    assertEquals(Fixtures.runtimePath(), ComObjectProxy.loadRJCBridge("RJCB", "id", "1.0"));
    ComObjectProxy.loadBridge("RJCB", "id", "1.0");

    RuntimeException e = assertThrows(RuntimeException.class, () -> ComObjectProxy.loadRJCBridge("Missing", "id", "1.0"));
    // The message carries the platform's file name for the library, libMissing.so here.
    assertTrue(e.getMessage(), e.getMessage().matches("Unable to load the Missing dll: .*libMissing\\.so.*"));
    e = assertThrows(RuntimeException.class, () -> ComObjectProxy.loadBridge("Missing", "id", "1.0"));
    assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to load the Missing dll: "));
  }
}

/*
 * Checks that loadRJCB reports a failed load and loads from a given path. Once loaded, it only
 * logs later requests as ignored.
 */
package com.bravoria.rjcb;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeObjectTest {
  @Test
  public void loadsTheRuntimeOnce() throws Exception {
    RuntimeException e = assertThrows(RuntimeException.class, () -> RJCBUtilities.loadRJCB("/nowhere/libRJCB.so"));
    assertTrue(e.getMessage().startsWith("Unable to load the Rational Java/COM bridge runtime dll: "));

    RJCBUtilities.loadRJCB(Fixtures.runtimePath());
    assertTrue(NativeObject.isRJCBLoaded());
    // The runtime is already loaded, so this path is only logged as ignored.
    RJCBUtilities.loadRJCB("/elsewhere/libRJCB.so");

    String trace = Fixtures.trace();
    assertTrue(trace.contains("Successfully loaded the RJCB runtime dll: \"" + Fixtures.runtimePath() + "\""));
    assertTrue(trace.contains("LoadRJCB: ignoring request to load \"/elsewhere/libRJCB.so\""));
  }
}

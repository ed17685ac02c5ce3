/*
 * Exercises ComObjectProxy against the Items server that Fixtures registers once for the class.
 * The tests cover creating an object by CLSID, querying further interfaces, equality by identity,
 * the three ways a pointer gets released, and enumeration through NewEnum. Each test builds its
 * own proxies and judges liveness by pointer with Fixtures.alive, which treats E_POINTER as a dead
 * object.
 */
package com.bravoria.rjcb;

import static com.bravoria.rjcb.Fixtures.IDISPATCH;
import static com.bravoria.rjcb.Fixtures.IENUMVARIANT;
import static com.bravoria.rjcb.Fixtures.SERVER_CLSID;
import static com.bravoria.rjcb.Fixtures.alive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravoria.rjcb.Fixtures.IItems;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComObjectProxyTest {
  @BeforeClass
  public static void start() {
    Fixtures.registerServer();
  }

  @Test
  public void createsAComObject() throws Exception {
    // The proxy class loads the runtime by itself.
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    // No loadRJCB call comes first in this class, so this trace line, read from the file named by
    // RJCB_TRACE_LOG, shows the constructor loaded the runtime.
    assertTrue(Fixtures.trace().contains("Successfully loaded the RJCB runtime dll."));
    assertTrue(alive(items.nativeObject(null)));

    ComException e = assertThrows(ComException.class,
        () -> new ComObjectProxy("{0badc1d0-0000-4000-8000-000000000000}", IItems.IID));
    // REGDB_E_CLASSNOTREG, which ComHost.NewInstance throws when no server is registered under the
    // CLSID and no bridged object is given.
    assertEquals(0x80040154, e.getCode());
  }

  @Test
  public void asksForAnotherInterface() throws Exception {
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IDISPATCH);
    ComObjectProxy other = new ComObjectProxy(items, IItems.IID);
    assertNotEquals(items.nativeObject(null), other.nativeObject(null));
    // ComHost makes one pointer per interface per object on first request, so querying items for
    // IItems again yields the pointer other already holds.
    assertEquals(other.nativeObject(null), items.QueryInterface(IItems.IID));

    ComException e = assertThrows(ComException.class,
        () -> new ComObjectProxy(items, "{0badc1d0-0000-4000-8000-000000000000}"));
    // E_NOINTERFACE: the server neither implements that IID nor answers it as IUnknown or
    // IDispatch.
    assertEquals(0x80004002, e.getCode());
  }

  @Test
  public void comparesObjectsByIdentity() throws Exception {
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IDISPATCH);
    ComObjectProxy other = new ComObjectProxy(items, IItems.IID);
    // The two proxies hold different interface pointers yet are equal, so equality and the hash
    // follow the object's identity.
    assertEquals(items, other);
    assertEquals(items.hashCode(), other.hashCode());
    // A second creation makes a separate COM object, so it is not equal.
    assertNotEquals(items, new ComObjectProxy(SERVER_CLSID, IDISPATCH));
  }

  @Test
  public void releasesObjects() throws Throwable {
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    long pointer = items.nativeObject(null);
    items.hashCode();
    RJCBUtilities.release(items);
    // Releasing again after RJCBUtilities.release must not throw, and leaves the pointer at 0.
    items.release();
    assertEquals(0, items.nativeObject(null));
    assertFalse(alive(pointer));

    ComObjectProxy finalized = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    pointer = finalized.nativeObject(null);
    finalized.hashCode();
    // finalize is called directly so the release happens now, not whenever the collector runs.
    finalized.finalize();
    assertFalse(alive(pointer));

    long first = new ComObjectProxy(SERVER_CLSID, IItems.IID).nativeObject(null);
    long second = new ComObjectProxy(SERVER_CLSID, IDISPATCH).nativeObject(null);
    // Neither proxy is released first; ComHost.ReleaseAll clears its whole pointer table, so both
    // pointers die.
    RJCBUtilities.releaseAll();
    assertFalse(alive(first));
    assertFalse(alive(second));
  }

  @Test
  public void enumeratesACollection() throws Exception {
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    Enumeration e = new ComObjectProxy.NewEnum(items.QueryInterface(IENUMVARIANT));
    assertEquals("a", e.nextElement());

    // The clone starts at the original's current place, after "a", and advances on its own, so it
    // still yields "b" and "c" after e has read them.
    Enumeration copy = RJCBUtilities.clone_NewEnum(e);
    assertEquals("b", e.nextElement());
    assertEquals("c", e.nextElement());
    assertFalse(e.hasMoreElements());
    // Past the last item, nextElement throws rather than returning null.
    assertThrows(NoSuchElementException.class, e::nextElement);
    assertEquals(List.of("b", "c"), Collections.list(copy));
  }
}

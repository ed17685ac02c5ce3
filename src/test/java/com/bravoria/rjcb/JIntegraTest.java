/*
 * Covers three conversions: between this bridge's proxies, bridged Java objects and J-Integra
 * references, which are Dispatch objects holding one pointer. It also covers fromProxy unwrapping
 * them and calls made on the J-Integra service object. A reference's hashCode is its pointer. The
 * tests use it to compare a reference with a proxy's identity, or to resolve it with
 * NativeObject.GetJavaObject.
 */
package com.bravoria.rjcb;

import static com.bravoria.rjcb.Fixtures.IDISPATCH;
import static com.bravoria.rjcb.Fixtures.SERVER_CLSID;
import static com.bravoria.rjcb.RJCBUtilities.fromProxy;
import static com.bravoria.rjcb.RJCBUtilities.isJNIProxy;
import static com.bravoria.rjcb.RJCBUtilities.toJIntegraProxy;
import static com.bravoria.rjcb.RJCBUtilities.toJNIProxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravoria.rjcb.Fixtures.Bridged;
import com.bravoria.rjcb.Fixtures.IItems;
import com.linar.jintegra.AutomationException;
import com.linar.jintegra.Dispatch;

import org.junit.BeforeClass;
import org.junit.Test;

public class JIntegraTest {
  @BeforeClass
  public static void start() {
    Fixtures.registerServer();
    RJCBUtilities.loadRJCB(null);
  }

  @Test
  public void convertsToJIntegraReferences() throws Exception {
    // null and a plain object pass through unchanged; only proxies and bridged objects become
    // references.
    assertNull(toJIntegraProxy(null));
    Object plain = new Object();
    assertSame(plain, toJIntegraProxy(plain));

    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    Object reference = toJIntegraProxy(items);
    assertTrue(Dispatch.isObjRef(reference));
    // A value that already is a reference comes back as is.
    assertSame(reference, toJIntegraProxy(reference));
    // The reference holds the object's identity pointer.
    assertEquals(items.hashCode(), reference.hashCode());

    Bridged bridged = new Bridged();
    Object ofBridged = toJIntegraProxy(bridged);
    assertTrue(Dispatch.isObjRef(ofBridged));
    assertSame(bridged, NativeObject.GetJavaObject(ofBridged.hashCode()));
  }

  @Test
  public void convertsToProxiesOfThisBridge() throws Exception {
    assertNull(toJNIProxy(null));
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    // Proxies and bridged objects need no conversion and come back unchanged.
    assertSame(items, toJNIProxy(items));
    Bridged bridged = new Bridged();
    assertSame(bridged, toJNIProxy(bridged));

    Object fromReference = toJNIProxy(toJIntegraProxy(items));
    assertTrue(isJNIProxy(fromReference));
    // The result is a new proxy, equal to items by COM identity.
    assertEquals(items, fromReference);

    Object plain = new Object();
    assertFalse(isJNIProxy(plain));
    Object ofPlain = toJNIProxy(plain);
    // A plain object is wrapped in a ComObjectProxy whose pointer is backed by it.
    assertTrue(isJNIProxy(ofPlain));
    assertSame(plain, NativeObject.GetJavaObject(((ComObjectProxy) ofPlain).nativeObject(null)));
  }

  @Test
  public void givesBackTheOriginalObject() throws Exception {
    Object plain = new Object();
    assertSame(plain, fromProxy(plain));
    assertSame(plain, fromProxy(toJNIProxy(plain)));
    Bridged bridged = new Bridged();
    // The round trip through a reference gives back the same bridged object.
    assertSame(bridged, fromProxy(toJIntegraProxy(bridged)));

    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    assertSame(items, fromProxy(items));
    Object reference = toJIntegraProxy(items);
    // A COM server's reference has no Java object behind it, so fromProxy returns its argument.
    assertSame(reference, fromProxy(reference));
  }

  @Test
  public void asksAReferenceForAnotherInterface() throws Exception {
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IDISPATCH);
    // The constructor accepts a J-Integra reference in place of a proxy and queries it for the
    // IID.
    ComObjectProxy other = new ComObjectProxy(toJIntegraProxy(items), IItems.IID);
    assertEquals(items.QueryInterface(IItems.IID), other.nativeObject(null));

    ClassCastException e = assertThrows(ClassCastException.class, () -> new ComObjectProxy(new Object(), IItems.IID));
    // Any other object fails the cast, and the message names the expected ComObjectProxy type.
    assertTrue(e.getMessage(), e.getMessage().contains("com.bravoria.rjcb.ComObjectProxy"));
  }

  @Test
  public void callsTheService() throws Exception {
    IJIntegraServiceProxy service = (IJIntegraServiceProxy) RJCBUtilities.getJIntegraService();
    Object plain = new Object();
    // ComProxy hands plain out as an int pointer. Unknown turns that pointer back into a value
    // that fromProxy unwraps to plain.
    int pointer = service.ComProxy(plain);
    assertSame(plain, fromProxy(service.Unknown(pointer)));
    // Calling by name reaches the same Unknown member and gives the same result.
    assertSame(plain, fromProxy(service.invokeMethodByName("Unknown", new Object[] {pointer})));

    NoSuchMethodException e = assertThrows(NoSuchMethodException.class,
        () -> service.invokeMethodByName("Nothing", new Object[0]));
    // An unknown member name fails with this exact message.
    assertEquals("There is no method called Nothing", e.getMessage());

    // Given plain as its one argument, ComProxy is read as a property, and the pointer it returns
    // resolves to plain.
    int other = (Integer) service.getPropertyByName("ComProxy", plain);
    assertSame(plain, NativeObject.GetJavaObject(other));
    // ComProxy takes one argument, and an Unknown pointer can't be left out.
    assertThrows(AutomationException.class, () -> service.getPropertyByName("ComProxy"));
    assertThrows(AutomationException.class, () -> service.invokeMethodByName("Unknown", new Object[] {null}));
  }
}

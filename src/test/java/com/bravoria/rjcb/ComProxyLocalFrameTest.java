/*
 * Checks three things. First, ComProxyLocalFrame hands Java objects out as COM pointers and
 * releases every one it handed out in a single call. Second, RJCBUtilities finds bridge ids.
 * Third, a ComProxyAdapter creates its own object. IBase and IDerived record, through their
 * BRIDGECLASS initializers, the order in which the interfaces get initialized.
 */
package com.bravoria.rjcb;

import static com.bravoria.rjcb.Fixtures.SERVER_CLSID;
import static com.bravoria.rjcb.Fixtures.alive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravoria.rjcb.Fixtures.Bridged;
import com.bravoria.rjcb.Fixtures.IBridged;
import com.bravoria.rjcb.Fixtures.IItems;
import com.bravoria.rjcb.Fixtures.Items;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComProxyLocalFrameTest {
  /**
   * Holds one entry per interface initialization, in the order they happened.
   */
  static final List<Class> initialized = new ArrayList<>();

  static Class initialized(Class c) {
    initialized.add(c);
    return c;
  }

  public interface IBase {
    String CLSID = "{0f1e2d3c-4b5a-4968-8776-655443322110}";
    String IID = "{1f1e2d3c-4b5a-4968-8776-655443322110}";
    /**
     * A Class value is not a compile-time constant, so this initializer runs only when IBase
     * itself is initialized.
     */
    Class BRIDGECLASS = initialized(IBase.class);
  }

  public interface IDerived extends IBase {
    String CLSID = "{2f1e2d3c-4b5a-4968-8776-655443322110}";
    String IID = "{3f1e2d3c-4b5a-4968-8776-655443322110}";
    Class BRIDGECLASS = initialized(IDerived.class);
  }

  public static class Derived implements IDerived {
  }

  /**
   * Bridged carries the ids through its superclass. Runnable adds an interface without ids, and
   * also gives a target for the failing cast below.
   */
  public static class SubBridged extends Bridged implements Runnable {
    public void run() {
    }
  }

  public static class Adapter extends ComProxyAdapter implements IBridged {
    long create() throws IOException {
      // The test expects the new pointer to be backed by the adapter itself, which implements
      // IBridged, the interface holding this CLSID.
      return native_object = NewInstance(IBridged.CLSID, IBridged.IID);
    }
  }

  @BeforeClass
  public static void start() {
    Fixtures.registerServer();
    RJCBUtilities.loadRJCB(null);
  }

  @Test
  public void handsJavaObjectsOut() throws Exception {
    ComProxyLocalFrame frame = new ComProxyLocalFrame();
    ComObjectProxy items = new ComObjectProxy(SERVER_CLSID, IItems.IID);
    // A proxy is handed out as its own pointer, which the frame does not own: items stays alive
    // after frame.release.
    assertEquals(items.nativeObject(null), frame.nativeObject(items, null));

    Bridged bridged = new Bridged();
    Object plain = new Object();
    long ofBridged = frame.nativeObject(bridged, null);
    long ofPlain = frame.nativeObject(plain, null);
    long explicit = frame.nativeObject(bridged, IBridged.class);
    // plain does not implement Runnable, so handing it out as one fails the cast.
    assertThrows(ClassCastException.class, () -> frame.nativeObject(plain, Runnable.class));

    // Proxies own their pointer, so they get references of their own.
    ComObjectProxy proxyOfBridged = new ComObjectProxy(NativeObject.QueryUnknown(ofBridged));
    ComObjectProxy proxyOfPlain = new ComObjectProxy(NativeObject.QueryUnknown(ofPlain));
    assertSame(bridged, RJCBUtilities.fromProxy(proxyOfBridged));
    assertSame(plain, RJCBUtilities.fromProxy(proxyOfPlain));
    proxyOfBridged.release();
    proxyOfPlain.release();
    // Asked for explicitly as IBridged, the pointer is still backed by the same object.
    assertSame(bridged, NativeObject.GetJavaObject(explicit));

    // The proxies have already dropped their own references, so releasing what the frame handed
    // out kills those three objects.
    frame.release();
    assertTrue(alive(items.nativeObject(null)));
    assertFalse(alive(ofBridged));
    assertFalse(alive(ofPlain));
    assertFalse(alive(explicit));
  }

  @Test
  public void findsBridgedInterfaceIds() {
    // The ids are found through the superclass Bridged's IBridged, answered in the order CLSID,
    // then IID.
    assertArrayEquals(new String[] {IBridged.CLSID, IBridged.IID}, RJCBUtilities.getComProxyIds(SubBridged.class));
    // IItems holds only an IID, with no bridge CLSID, so Items has no ids.
    assertNull(RJCBUtilities.getComProxyIds(Items.class));

    RJCBUtilities.forceBridgeLoad(Derived.class);
    // forceBridgeLoad initializes the derived interface before its superinterface. Each records
    // itself exactly once, so neither had been initialized earlier.
    assertEquals(List.of(IDerived.class, IBase.class), initialized);
  }

  @Test
  public void adapterMakesAndReleasesItsObject() throws Exception {
    Adapter adapter = new Adapter();
    long pointer = adapter.create();
    assertSame(adapter, NativeObject.GetJavaObject(pointer));
    adapter.release();
    // A second release must be harmless.
    adapter.release();
    assertFalse(alive(pointer));
  }
}

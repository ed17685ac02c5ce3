package com.bravoria.rjcb;

import static org.junit.Assert.assertEquals;

import comhost.ComHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

/** The COM server and bridged types that the tests use, and what they read back. */
public class Fixtures {
  static final String IDISPATCH = "00020400-0000-0000-C000-000000000046";
  static final String IENUMVARIANT = "00020404-0000-0000-C000-000000000046";
  static final String SERVER_PROGID = "Tests.Items";
  static final String SERVER_CLSID = "{3F2504E0-4F89-11D3-9A0C-0305E82C3301}";

  /** An interface of the COM server, holding its IID as generated interfaces do. */
  public interface IItems {
    String IID = "5d3b7a10-2c4e-4f61-8b9a-0e1f2a3b4c5d";
  }

  /** The COM server: a collection of three items. */
  public static class Items implements IItems, Iterable<Object> {
    public Iterator<Object> iterator() {
      return List.<Object>of("a", "b", "c").iterator();
    }
  }

  public interface IBridged {
    String CLSID = "{8c6f1d2e-3a4b-4c5d-9e8f-7a6b5c4d3e2f}";
    String IID = "{1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d}";
    Class BRIDGECLASS = Bridged.class;
  }

  /** A Java class of a bridged interface. */
  public static class Bridged implements IBridged {
  }

  static void registerServer() {
    ComHost.register(SERVER_PROGID, SERVER_CLSID, Items.class);
  }

  /** Whether the pointer's object is still alive; a dead one gives E_POINTER. */
  static boolean alive(long pointer) throws IOException {
    try {
      NativeObject.Release(NativeObject.QueryUnknown(pointer));
      return true;
    } catch (ComException e) {
      assertEquals(0x80004003, e.getCode());
      return false;
    }
  }

  static String trace() throws IOException {
    return new String(Files.readAllBytes(Paths.get(System.getProperty("RJCB_TRACE_LOG"))));
  }

  static String runtimePath() {
    return new File(System.getProperty("java.library.path"), System.mapLibraryName("RJCB")).getAbsolutePath();
  }
}

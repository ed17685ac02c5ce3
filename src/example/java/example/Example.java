/*
 * The library's example. It plays the part of a user's generated proxies: a small COM server is
 * registered with the COM stand-in, comhost.ComHost, then created, enumerated, converted to a
 * J-Integra reference and back, and released through the library.
 */
package example;

import com.bravoria.rjcb.ComObjectProxy;
import com.bravoria.rjcb.RJCBUtilities;
import comhost.ComHost;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Example {
  static final String IDISPATCH = "00020400-0000-0000-C000-000000000046";
  static final String IENUMVARIANT = "00020404-0000-0000-C000-000000000046";

  /** The COM server: a collection of colours. */
  public static class Colours implements Iterable<Object> {
    public Iterator<Object> iterator() {
      return List.<Object>of("red", "green", "blue").iterator();
    }
  }

  /** A proxy as the generator writes them: one interface of the server, and its items. */
  static class ColoursProxy extends ComObjectProxy {
    ColoursProxy(String clsid) throws IOException {
      super(clsid, IDISPATCH);
    }

    Enumeration items() throws IOException {
      return new NewEnum(QueryInterface(IENUMVARIANT));
    }
  }

  public static void main(String[] args) throws IOException {
    ComHost.register("Example.Colours", "{6F1C2A3E-0B5D-4C8E-9A71-2D4E5F6A7B8C}", Colours.class);

    String clsid = RJCBUtilities.CLSIDFromProgID("Example.Colours");
    System.out.println("CLSID of Example.Colours: " + clsid);

    ColoursProxy colours = new ColoursProxy(clsid);
    System.out.println("Created, pointer " + colours.nativeObject(null));

    for (Enumeration items = colours.items(); items.hasMoreElements();) {
      System.out.println("Item: " + items.nextElement());
    }

    Object reference = RJCBUtilities.toJIntegraProxy(colours);
    System.out.println("toJIntegraProxy: " + reference + ", pointer " + reference.hashCode());
    Object back = RJCBUtilities.fromProxy(reference);
    System.out.println("fromProxy: " + back + (back == reference ? " (a COM server has no Java object to give back)" : ""));

    RJCBUtilities.release(colours);
    System.out.println("Released, pointer " + colours.nativeObject(null));
  }
}

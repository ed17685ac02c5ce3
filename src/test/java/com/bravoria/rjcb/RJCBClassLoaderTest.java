/*
 * Tests RJCBClassLoader: named loaders that search the loaders they import before their own
 * folder, lookup of loaders by name, and one-time registration of a foreign loader. Each folder
 * holds a data.txt whose content is the folder's name, so a resource's origin can be read from it.
 */
package com.bravoria.rjcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RJCBClassLoaderTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private URL[] folderWithData(String name) throws Exception {
    File root = folder.newFolder(name);
    // The content names the folder, telling the test which loader found the resource.
    Files.write(new File(root, "data.txt").toPath(), name.getBytes());
    return new URL[] {root.toURI().toURL()};
  }

  @Test
  public void findsClassesAndResourcesThroughImports() throws Exception {
    URL[] shared = folderWithData("shared");
    // The class file is placed under its package path in the imported folder only, so the server's
    // own folder cannot define it.
    File classFile = new File(shared[0].getPath(), "com/bravoria/rjcb/RJCBVersion.class");
    classFile.getParentFile().mkdirs();
    try (InputStream in = RJCBVersion.class.getResourceAsStream("RJCBVersion.class")) {
      Files.copy(in, classFile.toPath());
    }
    // The platform loader as parent hides the test's class path, so only the import has the class.
    ClassLoader platform = ClassLoader.getPlatformClassLoader();
    RJCBClassLoader imported = RJCBClassLoader.newInstance("shared", shared, null, platform);
    RJCBClassLoader server = RJCBClassLoader.newInstance("server", folderWithData("own"),
                                                         new RJCBClassLoader[] {imported}, platform);

    // Asked through server, the class is defined by the imported loader.
    assertSame(imported, server.loadClass("com.bravoria.rjcb.RJCBVersion").getClassLoader());
    // getResource finds the import's copy before the loader's own.
    assertEquals("shared", new String(server.getResource("data.txt").openStream().readAllBytes()));
    List<String> all = new ArrayList<>();
    for (URL url : Collections.list(server.getResources("data.txt"))) {
      all.add(new String(url.openStream().readAllBytes()));
    }
    // getResources lists the imports' resources first, then the loader's own.
    assertEquals(List.of("shared", "own"), all);

    assertSame(server, RJCBClassLoader.findExistingLoader("server"));
    assertNull(RJCBClassLoader.findExistingLoader("nobody"));
  }

  @Test
  public void registersAForeignLoaderOnce() {
    ClassLoader foreign = new URLClassLoader(new URL[0]);
    RJCBClassLoader.registerServer("foreign", foreign);
    assertSame(foreign, RJCBClassLoader.findExistingLoader("foreign"));

    RuntimeException e = assertThrows(RuntimeException.class, () -> RJCBClassLoader.registerServer("foreign", foreign));
    // A second registration under a name already taken throws.
    assertEquals("class loader \"foreign\" already registered", e.getMessage());
  }
}

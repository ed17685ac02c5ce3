/*
 * Checks that MultithreadedComObjectProxy objects can pass to another thread through a
 * GlobalInterfaceCookie, and can be released from the finalizer thread. Both tests confirm the COM
 * setup of each named thread by reading the trace log.
 */
package com.bravoria.rjcb;

import static com.bravoria.rjcb.Fixtures.SERVER_CLSID;
import static com.bravoria.rjcb.Fixtures.alive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravoria.rjcb.Fixtures.IItems;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class MultithreadingTest {
  @BeforeClass
  public static void start() {
    Fixtures.registerServer();
    // Loaded here, so that this thread's data is the main one and the workers' are not.
    RJCBUtilities.loadRJCB(null);
  }

  private static ExecutorService thread(String name) {
    // Names the single worker thread so that its COM setup line can be found in the trace.
    return Executors.newSingleThreadExecutor(r -> new Thread(r, name));
  }

  private static int count(String text, String part) {
    // The -1 limit keeps trailing empty pieces, so a match at the very end still counts: "xaxa"
    // split on "a" gives three pieces, 3 - 1 = 2.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void proxiesCrossThreadsThroughACookie() throws Exception {
    MultithreadedComObjectProxy items = new MultithreadedComObjectProxy(SERVER_CLSID, IItems.IID);
    GlobalInterfaceCookie cookie = new GlobalInterfaceCookie(items);

    ExecutorService other = thread("other");
    MultithreadedComObjectProxy there = other.submit(cookie::getInterface).get();
    // A second getInterface on the same thread must not set up COM again, which the count of 1
    // checks.
    other.submit(cookie::getInterface).get();
    other.shutdown();

    assertEquals(items, there);
    assertEquals(1, count(Fixtures.trace(), "Successfully initialized COM for \"other\" thread."));
  }

  @Test
  public void finalizerThreadIsSetUpWhenItReleases() throws Exception {
    ExecutorService worker = thread("worker");
    long pointer = worker.submit(() -> new MultithreadedComObjectProxy(SERVER_CLSID, IItems.IID).nativeObject(null)).get();
    worker.shutdown();

    // Polls up to 200 times, 25 ms apart (about 5 s), until the collector finalizes the
    // unreachable proxy and its object dies.
    for (int i = 0; i < 200 && alive(pointer); i++) {
      System.gc();
      Thread.sleep(25);
    }
    assertFalse(alive(pointer));
    assertTrue(Fixtures.trace().contains("Successfully initialized COM for \"Finalizer\" thread."));
  }
}

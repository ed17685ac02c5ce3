/*
 * Checks that print continues a line until println ends it, and that each finished line begins
 * with a timestamp to the millisecond.
 */
package com.bravoria.rjcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RJCBTraceTest {
  @Test
  public void writesTimestampedLinesToTheLog() throws Exception {
    RJCBTrace.print("first piece, ");
    RJCBTrace.println("end of line");
    RJCBTrace.println("next line");

    List<String> lines = Fixtures.trace().lines().toList();
    String timestamp = "\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]  ";
    // The print and the first println make a single line, so two calls to println give two lines.
    assertEquals(2, lines.size());
    assertTrue(lines.get(0), lines.get(0).matches(timestamp + "first piece, end of line"));
    assertTrue(lines.get(1), lines.get(1).matches(timestamp + "next line"));
  }
}

/*
 * Covers both operations of the random number adapter. Generate returns count Random elements
 * within min and max, SetRandomNumbers refills or tops up the child numbers of each element an
 * XPath selects, and a count below one is an error.
 */
package de.lanritro.integration.adapter.randomNumberGenerator;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.starter.Starter.Result;

import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class RandomNumberGeneratorTest {

  @Test
  void generateDrawsCountNumbersInTheRange() throws Exception {
    // With 50 draws from 3 to 4, both values show up almost surely; the chance of missing one is 2
    // × 0.5^50.
    Element data = root(run(RandomNumberGenerator.class, "Generate", (String) null, "count=50", "min=3", "max=4"));
    assertEquals(50, data.elements("Random").size());
    assertInRange(data.elements(), 3, 4);
    assertEquals(2, data.elements().stream().map(Element::getText).distinct().count());
  }

  @Test
  void setRandomNumbersRenumbersAndTopsUp() throws Exception {
    // One m has three n children, the other none, and o is not matched by the XPath.
    String input = "<r><m><n>x</n><n>y</n><n>z</n></m><m/><o/></r>";
    Element r = root(run(RandomNumberGenerator.class, "SetRandomNumbers", input, "XPath=//m", "elementName=n",
        "count=2", "max=9"));
    List<Element> full = r.elements("m").get(0).elements("n");
    List<Element> empty = r.elements("m").get(1).elements("n");
    // Existing children are kept and renumbered even though there are more than count: 3 stay. The
    // empty m is filled up to count, 2.
    assertEquals(3, full.size());
    assertEquals(2, empty.size());
    assertInRange(full, 1, 9);
    assertInRange(empty, 1, 9);
    assertTrue(r.element("o").elements().isEmpty());

    // Without elementName the children are named Random; one existing child is topped up to two.
    Element unnamed = root(run(RandomNumberGenerator.class, "SetRandomNumbers", "<r><m><Random>x</Random></m></r>", "XPath=//m",
        "count=2", "max=9"));
    assertEquals(2, unnamed.element("m").elements("Random").size());
    assertInRange(unnamed.element("m").elements(), 1, 9);
  }

  @Test
  void countBelowOneIsAnError() throws Exception {
    Result result = run(RandomNumberGenerator.class, "Generate", (String) null, "count=0", "max=9");
    assertEquals(-1, result.status);
    // count=0 is rejected before any number is drawn, with status -1 and the message as root text.
    assertEquals("count can not be null or 0", root(result).getText());
  }

  private static void assertInRange(List<Element> numbers, int min, int max) {
    numbers.forEach(n -> assertTrue(Integer.parseInt(n.getText()) >= min && Integer.parseInt(n.getText()) <= max));
  }
}

/*
 * Checks the UUID adapter's Generate and SetUUID operations and their errors, passing the input
 * and name=value parameters to run.
 */
package de.lanritro.integration.adapter.uuid;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.starter.Starter.Result;

import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class UuidGeneratorAdapterTest {

  @Test
  void generateWithAndWithoutBraces() throws Exception {
    // The null input is cast to String to choose the overload of run. generateBraces=true wraps
    // each UUID in braces, so the pattern expects a brace, 36 lowercase hex digits and hyphens,
    // and then a brace.
    List<Element> uuids = root(run(UuidGeneratorAdapter.class, "Generate", (String) null, "count=2", "generateBraces=true"))
        .elements("UUID");
    assertEquals(2, uuids.size());
    assertTrue(uuids.get(0).getText().matches("\\{[-0-9a-f]{36}}"));
    assertNotEquals(uuids.get(0).getText(), uuids.get(1).getText());
    UUID.fromString(root(run(UuidGeneratorAdapter.class, "Generate", (String) null, "count=1")).element("UUID").getText());
  }

  @Test
  void setUuidReusesOrAddsTheElement() throws Exception {
    // The first item's id holds "old", which is no UUID, so parsing every id shows that the old
    // value was replaced and that the second item got a new id.
    Element items = root(run(UuidGeneratorAdapter.class, "SetUUID", "<items><item><id>old</id></item><item/></items>",
        "xPath=//item", "elementName=id"));
    for (Element item : items.elements("item")) {
      assertEquals(1, item.elements("id").size());
      UUID.fromString(item.elementText("id"));
    }
  }

  @Test
  void countBelowOneAndBadInputAreErrors() throws Exception {
    Result noCount = run(UuidGeneratorAdapter.class, "Generate", (String) null);
    assertEquals(-1, noCount.status);
    assertEquals("count can not be null or 0", root(noCount).getText());
    assertEquals(-1, run(UuidGeneratorAdapter.class, "SetUUID", "not xml", "xPath=//item", "elementName=id").status);
  }
}

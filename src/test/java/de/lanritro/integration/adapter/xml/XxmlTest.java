/*
 * Runs the Xxml adapter, which takes no operation, against a fresh temporary repository for each
 * test. It writes and reads files below that repository and checks the errors for a missing
 * parameter, a missing input and a missing file.
 */
package de.lanritro.integration.adapter.xml;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.starter.Starter.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads and writes documents in a repository folder made by the test. */
class XxmlTest {
  @TempDir
  Path repository;

  @BeforeEach
  void useRepository() {
    // The property is set before each test because every test gets its own TempDir.
    System.setProperty("x4.repository", repository.toString());
  }

  @Test
  void writeThenReadXmlAndBinary() throws Exception {
    Result written = run(Xxml.class, null, "<order>1</order>", "action=write", "file_name=shop/in/order.xml");
    assertEquals(1, written.status);
    // The file holds the input exactly, with no XML declaration added.
    assertEquals("<order>1</order>", Files.readString(repository.resolve("shop/in/order.xml")));

    Result read = run(Xxml.class, null, (String) null, "action=read", "file_name=shop/in/order.xml");
    assertEquals(1, read.status);
    assertEquals("order", root(read).getName());

    // Files.write makes no folders, so this line relies on the earlier write having created
    // shop/in.
    Files.write(repository.resolve("shop/in/raw.bin"), new byte[] {0, 1, 2});
    // The test expects the action name in upper case and a path with backslashes to be accepted as
    // well.
    Result binary = run(Xxml.class, null, (String) null, "action=READ", "file_name=shop\\in\\raw.bin", "binary=true");
    assertEquals(1, binary.status);
    assertEquals(3, binary.output.getAsByteArray().length);
  }

  @Test
  void missingParametersInputOrFileAreErrors() throws Exception {
    Result noName = run(Xxml.class, null, (String) null, "action=read");
    assertEquals(-1, noName.status);
    assertEquals("setParameters: the parameter \"file_name\" is missing.", text(noName));

    Result noAction = run(Xxml.class, null, (String) null, "file_name=shop/order.xml");
    assertEquals(-1, noAction.status);
    assertTrue(text(noAction).endsWith("the parameter \"action\" is missing."));

    // A write with no input document fails, as does a read of a file that does not exist.
    assertEquals(-1, run(Xxml.class, null, (String) null, "action=write", "file_name=shop/order.xml").status);
    assertEquals(-1, run(Xxml.class, null, (String) null, "action=read", "file_name=shop/none.xml").status);
  }
}

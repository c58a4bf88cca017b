/*
 * Runs the checksum adapter over a temporary tree with one file at the top and one in a
 * subdirectory. It checks the CRC and Adler values and sizes, the listing with and without
 * recursion, a single file path, and a missing path.
 */
package de.lanritro.integration.adapter.checksum;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.starter.Starter.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumAdapterTest {
  @TempDir
  Path dir;

  /**
   * Runs before each test, so every test sees a.txt with 3 bytes and sub/b.txt with 4 bytes in a
   * fresh directory.
   */
  @BeforeEach
  void files() throws Exception {
    Files.writeString(dir.resolve("a.txt"), "abc");
    Files.createDirectories(dir.resolve("sub"));
    Files.writeString(dir.resolve("sub/b.txt"), "defg");
  }

  @Test
  void countCrcAndAdler() throws Exception {
    CRC32 crc = new CRC32();
    crc.update("abc".getBytes());
    // The input is an empty string rather than null, so the operation runs with a document
    // present; the path comes from parameters.
    Element crcList = root(run(ChecksumAdapter.class, "Count CRC", "", "path=" + dir));
    // Without recursion only direct children appear, the file and the directory, but not
    // sub/b.txt.
    assertEquals(List.of("file:a.txt", "directory:sub"), entries(crcList));
    Element file = crcList.element("file");
    // Checksums are printed as decimal numbers here, unlike the hex output of DigestAdapter's
    // Calculate.
    assertEquals(String.valueOf(crc.getValue()), file.attributeValue("checksum"));
    assertEquals("3", file.attributeValue("size"));

    Adler32 adler = new Adler32();
    adler.update("abc".getBytes());
    Element adlerList = root(run(ChecksumAdapter.class, "Count Adler", "", "path=" + dir));
    assertEquals(String.valueOf(adler.getValue()), adlerList.element("file").attributeValue("checksum"));
  }

  @Test
  void recursionListsNestedFilesRelativeToThePath() throws Exception {
    // The upper-case TRUE is accepted, and nested files are named relative to the given path, e.g.
    // sub/b.txt.
    Element list = root(run(ChecksumAdapter.class, "Count CRC", "", "path=" + dir, "useRecursion=TRUE"));
    assertEquals(List.of("file:a.txt", "directory:sub", "file:sub/b.txt"), entries(list));
  }

  @Test
  void singleFileKeepsItsAbsolutePathAndMissingFileFails() throws Exception {
    Path file = dir.resolve("a.txt");
    assertEquals(List.of("file:" + file), entries(root(run(ChecksumAdapter.class, "Count CRC", "", "path=" + file))));

    Result missing = run(ChecksumAdapter.class, "Count CRC", "", "path=" + dir.resolve("none"));
    assertEquals(-1, missing.status);
    // A missing path ends with -1 and the exception text as the output.
    assertTrue(text(missing).startsWith("java.io.FileNotFoundException"));
  }

  private static List<String> entries(Element list) {
    // Entries are sorted by text so the result does not depend on file listing order, e.g. a.txt,
    // sub, sub/b.txt.
    return list.elements().stream().sorted(Comparator.comparing(Element::getText))
        .map(e -> e.getName() + ":" + e.getText()).collect(Collectors.toList());
  }
}

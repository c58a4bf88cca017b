/*
 * Calculates digests through the adapter's Calculate operation. It covers the MD5 default, CRC and
 * Adler as hex, and the error for an unknown algorithm name.
 */
package de.lanritro.integration.adapter.digest;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanritro.integration.starter.Starter.Result;

import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class DigestAdapterTest {

  @Test
  void calculateMd5ByDefault() throws Exception {
    // Without an algorithm parameter MD5 is used and named in the type attribute.
    Element digest = root(run(DigestAdapter.class, "Calculate", "hello"));
    assertEquals("MD5", digest.attributeValue("type"));
    assertEquals("5d41402abc4b2a76b9719d911017c592", digest.getText());
  }

  @Test
  void checksumsAreHex() throws Exception {
    CRC32 crc = new CRC32();
    crc.update("hello".getBytes());
    // Long.toHexString gives lowercase hex without leading zeros, so a checksum below 0x10000000
    // has fewer than eight digits.
    assertEquals(Long.toHexString(crc.getValue()), root(run(DigestAdapter.class, "Calculate", "hello", "algorithm=CRC")).getText());
    Adler32 adler = new Adler32();
    adler.update("hello".getBytes());
    assertEquals(Long.toHexString(adler.getValue()), root(run(DigestAdapter.class, "Calculate", "hello", "algorithm=ADLER")).getText());
  }

  @Test
  void unknownAlgorithmIsAnError() throws Exception {
    Result result = run(DigestAdapter.class, "Calculate", "hello", "algorithm=NONE");
    assertEquals(-1, result.status);
    // The unknown name reaches MessageDigest, and the exception's toString becomes the output
    // text.
    assertEquals("java.security.NoSuchAlgorithmException: NONE MessageDigest not available", text(result));
  }
}

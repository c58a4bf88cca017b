/*
 * Computes a CRC or Adler checksum of a whole file by opening it as a stream and passing the
 * stream to DigestAdapter's matching method.
 */
package de.lanritro.integration.adapter.checksum;

import de.lanritro.integration.adapter.digest.DigestAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Checksums of a file's bytes.
 */
public class ChecksumCounter {

  private ChecksumCounter() {
  }

  public static long doChecksumCRC(File file) throws Exception {
    // Try-with-resources closes the stream even when the digest throws; a missing file fails at
    // the FileInputStream constructor.
    try (InputStream input = new FileInputStream(file)) {
      return DigestAdapter.doChecksumCRC(input);
    }
  }

  public static long doChecksumAdler(File file) throws Exception {
    try (InputStream input = new FileInputStream(file)) {
      return DigestAdapter.doChecksumAdler(input);
    }
  }
}

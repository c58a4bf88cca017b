/*
 * Starts a real clamd on a free loopback port, points its database at a one-line hash signature of
 * the EICAR string, and waits for it to answer PING before any test runs. The tests then send
 * clean, infected, empty and unreachable scans through the adapter, and clamd is stopped after the
 * last test.
 */
package de.lanritro.integration.adapter.antivirus;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanritro.integration.starter.Starter.Result;

import fi.solita.clamav.ClamAVClient;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Scan against Debian's clamd, started here with a database of the EICAR test string alone. */
class AntiVirusAdapterTest {
  /**
   * The standard EICAR antivirus test string; scanners report it as a virus although it is
   * harmless.
   */
  private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
  private static Process clamd;
  private static int port;

  @BeforeAll
  static void startClamd(@TempDir Path dir) throws Exception {
    // The MD5 is printed as 32 lowercase hex digits, zero-padded, because the hdb line format is
    // md5:size:name.
    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(EICAR.getBytes())));
    Files.writeString(dir.resolve("eicar.hdb"), md5 + ":" + EICAR.length() + ":Eicar-Test-Signature\n");
    port = freePort();
    Files.writeString(dir.resolve("clamd.conf"), "Foreground yes\nTCPSocket " + port + "\nTCPAddr 127.0.0.1\nDatabaseDirectory " + dir + "\n");
    clamd = new ProcessBuilder("/usr/sbin/clamd", "-c", dir.resolve("clamd.conf").toString()).inheritIO().start();
    ClamAVClient client = new ClamAVClient("127.0.0.1", port);
    // Up to 600 tries; the 100 ms sleep happens only when ping throws, and the loop stops early if
    // clamd exits.
    for (int i = 0; i < 600 && clamd.isAlive(); i++) {
      try {
        if (client.ping()) {
          return;
        }
      } catch (Exception e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("clamd did not answer PING");
  }

  @AfterAll
  static void stopClamd() {
    clamd.destroy();
  }

  @Test
  void scanFindsTheTestVirusOnly() throws Exception {
    // Only the port is given here, while the infected scan also names the host explicitly.
    Result clean = run(AntiVirusAdapter.class, "Scan", "a clean document", "port=" + port);
    assertEquals(1, clean.status);
    assertEquals("false", root(clean).elementText("VirusFound"));

    Result infected = run(AntiVirusAdapter.class, "Scan", EICAR, "host=127.0.0.1", "port=" + port);
    // A found virus is reported with status 400 rather than as an error, and VirusFound is true.
    assertEquals(400, infected.status);
    assertEquals("true", root(infected).elementText("VirusFound"));
  }

  @Test
  void emptyInputIsNotScannedButNeedsTheServer() throws Exception {
    // Null input is not sent to clamd at all: status 1 and no output document.
    Result empty = run(AntiVirusAdapter.class, "Scan", (String) null, "port=" + port);
    assertEquals(1, empty.status);
    assertNull(empty.output);

    // A fresh free port has no listener, so the scan fails with -1 and the output carries the
    // original input.
    Result unreachable = run(AntiVirusAdapter.class, "Scan", "a document", "port=" + freePort());
    assertEquals(-1, unreachable.status);
    assertEquals("a document", text(unreachable));
  }

  /**
   * Binding port 0 lets the OS pick an unused port; the socket is closed again so clamd or a test
   * can use that number.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}

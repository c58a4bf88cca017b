/*
 * Starts an SSH server in this process before all tests and stops it after all of them; each test
 * runs the adapter's Execute operation against that server. The server's port, host key file and
 * login parameters are made in startServer and shared as static fields, so they exist only once
 * startServer has run. The tests check that the command's output and exit status come back, and
 * that a wrong password, or a host key missing from the known hosts file, ends with status -1.
 */
package de.lanritro.integration.adapter.ssh;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import de.lanritro.integration.starter.Starter.Result;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs Execute against Apache MINA SSHD on a free loopback port, whose commands run in a local shell, with
 * the server's key in a known hosts file of the test's own.
 */
class SSHAdapterTest {
  private static SshServer sshd;
  private static String[] login;
  private static Path knownHosts;

  @BeforeAll
  static void startServer() throws Exception {
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, and the real port can be read with getPort only
    // after start.
    sshd.setPort(0);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
    // Each command runs through /bin/sh -c, so "echo hello; echo world" gets shell semantics and
    // "exit 7" sets the exit status.
    sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    sshd.start();
    KeyPair hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
    knownHosts = Files.createTempFile("known_hosts", "");
    // A host on a port other than 22 is written as [host]:port in known hosts format, followed by
    // the public key as PublicKeyEntry writes it.
    Files.writeString(knownHosts, "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
    login = new String[] {"host=127.0.0.1", "port=" + sshd.getPort(), "user=tester", "password=secret",
        "knownHosts=" + knownHosts};
  }

  @AfterAll
  static void stopServer() throws Exception {
    sshd.stop(true);
    Files.delete(knownHosts);
  }

  @Test
  void executeGivesOutputAndExitStatus() throws Exception {
    Result result = run(SSHAdapter.class, "Execute", "<Input><Command>echo hello; echo world</Command></Input>", login);
    Element output = root(result);
    assertEquals("hello\nworld\n", output.elementText("CommandOutput"));
    assertEquals("0", output.elementText("ExitStatus"));
    assertEquals(0, result.status);

    // ls writes its error to standard error, so that stream is swapped for one on a buffer and
    // restored in finally, even if run throws.
    PrintStream standardError = System.err;
    PrintStream err = new PrintStream(new ByteArrayOutputStream());
    System.setErr(err);
    Result failed;
    try {
      failed = run(SSHAdapter.class, "Execute", "<Input><Command>ls /no/such/folder; exit 7</Command></Input>", login);
    } finally {
      System.setErr(standardError);
    }
    // The action status is the remote exit status: 7 here, as it was 0 for the echo command.
    assertEquals(7, failed.status);
    assertEquals("7", root(failed).elementText("ExitStatus"));
    // Printing after the restore shows whether Execute closed the stream, because a PrintStream
    // whose stream was closed reports that through checkError.
    err.println("status: 7");
    assertFalse(err.checkError(), "Execute closed standard error");
  }

  @Test
  void wrongPasswordOrUnknownHostIsAnError() throws Exception {
    Result result = run(SSHAdapter.class, "Execute", "<Input><Command>echo hello</Command></Input>",
        "host=127.0.0.1", "port=" + sshd.getPort(), "user=tester", "password=wrong", "knownHosts=" + knownHosts);
    assertEquals(-1, result.status);
    assertTrue(text(result).startsWith("com.jcraft.jsch.JSchException: Auth fail"), text(result));

    Path empty = Files.createTempFile("known_hosts", "");
    try {
      Result unknown = run(SSHAdapter.class, "Execute", "<Input><Command>echo hello</Command></Input>",
          "host=127.0.0.1", "port=" + sshd.getPort(), "user=tester", "password=secret", "knownHosts=" + empty);
      assertEquals(-1, unknown.status);
      assertTrue(text(unknown).startsWith("com.jcraft.jsch.JSchUnknownHostKeyException"), text(unknown));
    } finally {
      Files.delete(empty);
    }
  }
}

/*
 * Checks RSA encryption with keys from a JCEKS keystore. Either key of the pair can encrypt and
 * the other decrypt, and the input, file, password and size errors each end with -1 and a message.
 */
package de.lanritro.integration.adapter.rsa;

import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanritro.integration.starter.Starter.Result;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RSAAdapterTest {
  private static final String PATH = "path=" + Path.of("src/test/resources/keys.jceks").toAbsolutePath();
  /**
   * keyType=public selects the certificate's public key, which needs no key password.
   */
  private static final String[] PUBLIC = {PATH, "keystorePassword=changeit", "alias=rsa", "keyType=public"};
  /**
   * Without keyType the private key is used, so privatePassword is required.
   */
  private static final String[] PRIVATE = {PATH, "keystorePassword=changeit", "alias=rsa", "privatePassword=keypass"};

  @Test
  void encryptWithOneKeyDecryptWithTheOther() throws Exception {
    Result encrypted = run(RSAAdapter.class, "Encrypt", "secret", PUBLIC);
    // 256 bytes of cipher text match a 2048-bit key, whatever the length of the plain text.
    assertEquals(256, encrypted.output.getAsByteArray().length);
    assertEquals("secret", text(run(RSAAdapter.class, "Decrypt", encrypted.output.getAsByteArray(), PRIVATE)));

    // Here the private key encrypts and the public key decrypts, the reverse of the first round
    // trip.
    Result signed = run(RSAAdapter.class, "Encrypt", "secret", PRIVATE);
    Result opened = run(RSAAdapter.class, "Decrypt", signed.output.getAsByteArray(), PUBLIC);
    assertEquals(1, opened.status);
    assertEquals("secret", text(opened));
  }

  @Test
  void missingInputFileOrPasswordAreErrors() throws Exception {
    assertError("No input.", run(RSAAdapter.class, "Encrypt", (String) null, PUBLIC));
    assertError("Empty message.", run(RSAAdapter.class, "Decrypt", "", PRIVATE));
    assertError("File not found.", run(RSAAdapter.class, "Encrypt", "secret", "path=/no/such.jceks", "keyType=public"));
    // Without keyType=public and without privatePassword, the private key cannot be opened.
    assertError("No password.", run(RSAAdapter.class, "Decrypt", "secret", PATH, "keystorePassword=changeit", "alias=rsa"));
  }

  @Test
  void tooMuchDataIsAnError() throws Exception {
    // 300 bytes do not fit in one block of a 256-byte key, so encryption fails.
    Result result = run(RSAAdapter.class, "Encrypt", "x".repeat(300), PUBLIC);
    assertEquals(-1, result.status);
  }

  private static void assertError(String message, Result result) {
    assertEquals(-1, result.status);
    assertEquals(message, text(result));
  }
}

/*
 * Checks the AES adapter end to end: key and IV generation, an encrypt/decrypt round trip, an IV
 * carried in front of the cipher text, ECB mode without an IV, and failures for missing input and
 * for the wrong key.
 */
package de.lanritro.integration.adapter.aes;

import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.starter.Starter.Result;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class AesEncryptionTest {
  /**
   * The salt is passed Base64-encoded; a fixed salt and password make key derivation repeatable
   * across calls.
   */
  private static final String SALT = "salt=" + Base64.getEncoder().encodeToString("pepper".getBytes());

  @Test
  void generatedKeyAndVectorEncryptAndDecrypt() throws Exception {
    String key = text(run(AesEncryption.class, "GenerateSharedKey", (String) null, "password=secret", SALT));
    assertEquals(32, Base64.getDecoder().decode(key).length);
    // Deriving again from the same password and salt must give the identical key, and the default
    // length is 32 bytes, i.e. 256 bits.
    assertEquals(key, text(run(AesEncryption.class, "GenerateSharedKey", (String) null, "password=secret", SALT)));
    String iv = text(run(AesEncryption.class, "GenerateInitializationVector", (String) null));
    // 16 bytes is the AES block size, which CBC-style modes need for the IV.
    assertEquals(16, Base64.getDecoder().decode(iv).length);

    Result encrypted = run(AesEncryption.class, "Encrypt", "plain text", "sharedKey=" + key, "initializationVector=" + iv);
    assertNotEquals("plain text", text(encrypted));
    Result decrypted = run(AesEncryption.class, "Decrypt", text(encrypted), "sharedKey=" + key, "initializationVector=" + iv);
    assertEquals("plain text", text(decrypted));
    // Status 1 marks a successful operation, as opposed to -1 on error.
    assertEquals(1, decrypted.status);
  }

  @Test
  void prependedVectorIsTakenFromTheCipherText() throws Exception {
    String key = text(run(AesEncryption.class, "GenerateSharedKey", (String) null, "password=secret", SALT));
    String iv = text(run(AesEncryption.class, "GenerateInitializationVector", (String) null));
    Result encrypted = run(AesEncryption.class, "Encrypt", "plain text", "sharedKey=" + key,
        "initializationVector=" + iv, "prependInitializationVector=true");
    // With prepending, the decoded output is the IV followed by the cipher text.
    byte[] bytes = Base64.getDecoder().decode(text(encrypted));
    assertEquals(iv, Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(bytes, 16)));
    // No initializationVector parameter is given here, so decryption has to read the IV from the
    // first 16 bytes of its input.
    assertEquals("plain text", text(run(AesEncryption.class, "Decrypt", text(encrypted), "sharedKey=" + key,
        "prependInitializationVector=true")));
  }

  @Test
  void electronicCodeBookNeedsNoVector() throws Exception {
    // keyLength=128 shortens the derived key to 128 / 8 = 16 bytes.
    String key = text(run(AesEncryption.class, "GenerateSharedKey", (String) null, "password=secret", SALT, "keyLength=128"));
    assertEquals(16, Base64.getDecoder().decode(key).length);
    // ECB chains no blocks, so neither call passes an IV.
    String ecb = "cipherAlgorithm=AES/ECB/PKCS5PADDING";
    Result encrypted = run(AesEncryption.class, "Encrypt", "plain text", "sharedKey=" + key, ecb);
    assertEquals("plain text", text(run(AesEncryption.class, "Decrypt", text(encrypted), "sharedKey=" + key, ecb)));
  }

  @Test
  void missingInputAndWrongKeyFail() throws Exception {
    // Input is checked before the key is used, so even a short placeholder key still yields the
    // missing-input error.
    Result missing = run(AesEncryption.class, "Encrypt", (String) null, "sharedKey=AAAA");
    assertEquals(-1, missing.status);
    assertEquals(AesEncryption.MISSING_ADAPTER_INPUT, missing.error);

    String ecb = "cipherAlgorithm=AES/ECB/PKCS5PADDING";
    String key = text(run(AesEncryption.class, "GenerateSharedKey", (String) null, "password=secret", SALT));
    // A different password with the same salt derives a different key; decrypting with it must end
    // in status -1 and the decrypt error message.
    String other = text(run(AesEncryption.class, "GenerateSharedKey", (String) null, "password=other", SALT));
    Result encrypted = run(AesEncryption.class, "Encrypt", "plain text", "sharedKey=" + key, ecb);
    Result wrong = run(AesEncryption.class, "Decrypt", text(encrypted), "sharedKey=" + other, ecb);
    assertEquals(-1, wrong.status);
    assertTrue(wrong.error.startsWith("Failed to decrypt the input document."));
  }
}

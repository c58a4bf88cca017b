/*
 * Encrypts a small order document with the XmlEncryption adapter and decrypts it again. It uses
 * either a password or a key from a test keystore, and encrypts either the whole document or the
 * content of selected elements. Each round trip is compared with the original string. The status
 * is also checked for a selection that matches nothing, plaintext given to Decrypt, an unknown
 * alias and a wrong password.
 */
package de.lanritro.integration.adapter.xml.encryption;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanritro.integration.starter.Starter.Result;

import java.nio.file.Path;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class XmlEncryptionTest {
  private static final String XML = "<order><item>secret</item><note>open</note></order>";
  /**
   * Path.toUri gives an absolute file URI resolved from the working folder, so the tests expect to
   * run from the project root.
   */
  private static final String KEYSTORE = "keyStoreURL=" + Path.of("src/test/resources/keys.jceks").toUri();

  @Test
  void encryptAndDecryptWithPassword() throws Exception {
    Result encrypted = run(XmlEncryption.class, "Encrypt", XML, "password=secret");
    assertEquals("EncryptedData", root(encrypted).getName());
    // The word "secret" is both the item text and the password, so neither may show in the
    // encrypted document.
    assertFalse(text(encrypted).contains("secret"));
    Result decrypted = run(XmlEncryption.class, "Decrypt", text(encrypted), "password=secret");
    assertEquals(1, decrypted.status);
    assertEquals(XML, root(decrypted).asXML());
  }

  @Test
  void encryptAndDecryptWithKeystoreKey() throws Exception {
    String[] key = {KEYSTORE, "password=changeit", "alias=aes", "aliasPassword=keypass"};
    Result encrypted = run(XmlEncryption.class, "Encrypt", XML, key);
    assertEquals("EncryptedData", root(encrypted).getName());
    assertEquals(XML, root(run(XmlEncryption.class, "Decrypt", text(encrypted), key)).asXML());

    Result unknown = run(XmlEncryption.class, "Encrypt", XML, KEYSTORE, "password=changeit", "alias=none", "aliasPassword=keypass");
    assertEquals(-1, unknown.status);
  }

  @Test
  void contentOfSelectedElementsIsEncryptedInPlace() throws Exception {
    // Only the content of item is replaced by an EncryptedData child while note stays readable,
    // and Decrypt needs the same method to read it back.
    Result encrypted = run(XmlEncryption.class, "Encrypt", XML, "password=secret", "method=tripledes", "xpath=/order/item",
        "scope=content");
    Element order = root(encrypted);
    assertEquals("open", order.elementText("note"));
    assertEquals("EncryptedData", order.element("item").elements().get(0).getName());
    String[] key = {"password=secret", "method=tripledes"};
    assertEquals(XML, root(run(XmlEncryption.class, "Decrypt", text(encrypted), key)).asXML());
  }

  @Test
  void nothingToDoGivesStatusZeroAndWrongPasswordFails() throws Exception {
    Result noMatch = run(XmlEncryption.class, "Encrypt", XML, "password=secret", "xpath=/none");
    // An XPath that matches nothing gives status 0 and returns the input unchanged, and Decrypt of
    // a document without encrypted data also gives 0.
    assertEquals(0, noMatch.status);
    assertEquals(XML, text(noMatch));
    assertEquals(0, run(XmlEncryption.class, "Decrypt", XML, "password=secret").status);

    Result encrypted = run(XmlEncryption.class, "Encrypt", XML, "password=secret");
    assertEquals(-1, run(XmlEncryption.class, "Decrypt", text(encrypted), "password=wrong").status);
  }
}

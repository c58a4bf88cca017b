/*
 * Signs an XML document with a key from a PKCS12 keystore and checks the signed result against a
 * keystore. The signed output holds the input Base64-encoded in XML and the signature in
 * Signature. A check passes the document through unchanged, and fails for altered content, for a
 * signer outside the checking keystore, or when a password is wrong.
 */
package de.lanritro.integration.adapter.digitalsignature;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static de.lanritro.integration.adapter.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanritro.integration.starter.Starter.Result;

import java.nio.file.Path;
import java.util.Base64;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class DigitalSignatureAdapterTest {
  /**
   * Relative paths resolve against the working directory, so the tests expect to run from the
   * project root.
   */
  private static final String KEYSTORE = "keyStore=" + Path.of("src/test/resources/signature.p12").toAbsolutePath();
  private static final String OTHER_KEYSTORE = "keyStore=" + Path.of("src/test/resources/other.p12").toAbsolutePath();

  @Test
  void signThenCheckSignature() throws Exception {
    Result signed = run(DigitalSignatureAdapter.class, "Sign", "<order>1</order>", KEYSTORE, "ksPass=changeit", "keyPass=changeit");
    Element root = root(signed);
    // The MIME decoder is used because MIME Base64 may wrap lines.
    assertEquals("<order>1</order>", new String(Base64.getMimeDecoder().decode(root.elementText("XML"))));
    assertFalse(root.elementText("Signature").isEmpty());

    // The signed bytes are fed back unchanged; on success the output equals the signed document.
    Result checked = run(DigitalSignatureAdapter.class, "Check Signature", signed.output.getAsByteArray(), KEYSTORE, "ksPass=changeit");
    assertEquals(1, checked.status);
    assertEquals(text(signed), text(checked));
  }

  @Test
  void changedContentFailsTheCheck() throws Exception {
    Element root = root(run(DigitalSignatureAdapter.class, "Sign", "<order>1</order>", KEYSTORE, "ksPass=changeit", "keyPass=changeit"));
    // Only the content is replaced after signing, so the signature no longer matches it.
    root.element("XML").setText(Base64.getMimeEncoder().encodeToString("<order>2</order>".getBytes()));
    Result checked = run(DigitalSignatureAdapter.class, "Check Signature", root.getDocument().asXML(), KEYSTORE, "ksPass=changeit");
    assertEquals(-1, checked.status);
    assertEquals("Signature verification failed!", checked.error);
  }

  @Test
  void certificateOutsideTheKeystoreFailsTheCheck() throws Exception {
    // This signer's key comes from a different keystore than the one used to check it.
    Result signed = run(DigitalSignatureAdapter.class, "Sign", "<order>1</order>", OTHER_KEYSTORE, "ksPass=changeit", "keyPass=changeit");
    Result checked = run(DigitalSignatureAdapter.class, "Check Signature", signed.output.getAsByteArray(), KEYSTORE, "ksPass=changeit");
    assertEquals(-1, checked.status);
    assertEquals("Certificate not trusted!", checked.error);
  }

  @Test
  void wrongPasswordsFailTheSigning() throws Exception {
    // The two calls each break one password: first the keystore's, then the key's.
    Result signed = run(DigitalSignatureAdapter.class, "Sign", "<order>1</order>", KEYSTORE, "ksPass=wrong", "keyPass=changeit");
    assertEquals(-1, signed.status);
    assertEquals(-1, run(DigitalSignatureAdapter.class, "Sign", "<order>1</order>", KEYSTORE, "ksPass=changeit", "keyPass=wrong").status);
  }
}

/*
 * Exercises the bcrypt adapter's three operations. GenerateHash answers with the hash as root
 * text, Verify answers with an Ok element, and VerifyAndReplace answers with a NewPassword element
 * holding a fresh hash. A mismatch ends with status 0 and an empty parameter with -1, both
 * carrying a message.
 */
package de.lanritro.integration.adapter.bcrypt;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.starter.Starter.Result;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

class BCryptAdapterTest {

  @Test
  void hashVerifyAndReplace() throws Exception {
    // The hash is checked with the jBCrypt library itself, so the adapter's output must be a
    // standard bcrypt hash.
    String hash = root(run(BCryptAdapter.class, "GenerateHash", (String) null, "clearText=secret")).getText();
    assertTrue(BCrypt.checkpw("secret", hash));

    Result verified = run(BCryptAdapter.class, "Verify", (String) null, "clearText=secret", "bcryptHash=" + hash);
    assertEquals(1, verified.status);
    assertEquals("Ok", root(verified).getName());

    Result replaced = run(BCryptAdapter.class, "VerifyAndReplace", (String) null, "clearText=secret",
        "bcryptHash=" + hash, "newClearText=fresh");
    Element newPassword = root(replaced);
    assertEquals("NewPassword", newPassword.getName());
    // The new password is hashed, not echoed: only BCrypt.checkpw can confirm it.
    assertTrue(BCrypt.checkpw("fresh", newPassword.getText()));
  }

  @Test
  void mismatchEndsWithStatusZero() throws Exception {
    String hash = BCrypt.hashpw("secret", BCrypt.gensalt());
    // Both verifying operations treat a wrong clear text the same way, with status 0 instead of
    // -1, and the extra newClearText does not change that.
    for (String operation : new String[] {"Verify", "VerifyAndReplace"}) {
      Result result = run(BCryptAdapter.class, operation, (String) null, "clearText=wrong", "bcryptHash=" + hash,
          "newClearText=fresh");
      assertEquals(0, result.status);
      assertEquals("The cleartext string does not match the hash.", root(result).getText());
    }
  }

  @Test
  void emptyParametersAreErrorsNamingThem() throws Exception {
    Result noText = run(BCryptAdapter.class, "GenerateHash", (String) null);
    assertEquals(-1, noText.status);
    assertEquals("The parameter 'clearText' is empty.", root(noText).getText());

    // clearText is present here, so the message names the next empty parameter, bcryptHash.
    Result noHash = run(BCryptAdapter.class, "Verify", (String) null, "clearText=secret");
    assertEquals("The parameter 'bcryptHash' is empty.", root(noHash).getText());

    String hash = BCrypt.hashpw("secret", BCrypt.gensalt());
    // Hash and clear text match, so newClearText is only needed after a successful verification
    // and its absence is reported then.
    Result noNewText = run(BCryptAdapter.class, "VerifyAndReplace", (String) null, "clearText=secret", "bcryptHash=" + hash);
    assertEquals(-1, noNewText.status);
    assertEquals("The parameter 'newClearText' is empty.", root(noNewText).getText());
  }
}

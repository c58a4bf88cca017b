/*
 * Generates passwords through the adapter and checks that the length and required character
 * classes are honoured, the defaults, and the error for a length too short for the required
 * classes.
 */
package de.lanritro.integration.adapter.security;

import static de.lanritro.integration.adapter.Host.root;
import static de.lanritro.integration.adapter.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.starter.Starter.Result;

import org.junit.jupiter.api.Test;

class PasswordGeneratorTest {

  @Test
  void generateHonoursThePolicy() throws Exception {
    // Repeated 20 times because each password is random and one lucky draw would prove little.
    for (int i = 0; i < 20; i++) {
      String password = root(run(PasswordGenerator.class, "Generate", (String) null, "length=4", "numberRequired=true",
          "specialCharRequired=true", "lowerCaseCharRequired=true", "upperCaseCharRequired=true")).getText();
      assertEquals(4, password.length());
      // Each lookahead requires one class; the special characters expected are @, #, $ and %.
      assertTrue(password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[@#$%]).*"), password);
    }
    // With no parameters the password is eight letters or digits.
    assertTrue(root(run(PasswordGenerator.class, "Generate", (String) null)).getText().matches("[a-zA-Z0-9]{8}"));
  }

  @Test
  void lengthBelowThePolicyIsAnError() throws Exception {
    // Two classes are required but the length is 1, so no password can satisfy both.
    Result result = run(PasswordGenerator.class, "Generate", (String) null, "length=1", "numberRequired=true",
        "specialCharRequired=true");
    assertEquals(-1, result.status);
    assertEquals("Invalid password length.", result.error);
  }
}

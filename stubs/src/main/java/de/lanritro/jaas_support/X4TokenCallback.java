/* Stand-in for the integration server's login support, a sign-in service that cannot be had here. */
package de.lanritro.jaas_support;

import javax.security.auth.callback.Callback;

/** Asks for the token that a user logs in with. */
public class X4TokenCallback implements Callback {
  private String tokenString;

  public String getTokenString() {
    return tokenString;
  }

  public void setTokenString(String tokenString) {
    this.tokenString = tokenString;
  }
}

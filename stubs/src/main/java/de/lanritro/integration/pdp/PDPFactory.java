/* Stand-in for the integration server's policy decision point, a sign-in service that cannot be had here. */
package de.lanritro.integration.pdp;

public final class PDPFactory {
  private PDPFactory() {
  }

  public static PDP get() {
    return new PDP();
  }
}

/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.logging;

/** The label of the running action, which the starter sets. */
public final class MDC {
  private static volatile String actionLabel;

  private MDC() {
  }

  public static String getActionLabel() {
    return actionLabel;
  }

  public static void setActionLabel(String label) {
    actionLabel = label;
  }
}

/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.server.license;

/** What the host does with an adapter that is not licensed. */
public enum Reaction {
  /** Logs a warning and runs the adapter. */
  Log,
  /** Runs the adapter. */
  Execute
}

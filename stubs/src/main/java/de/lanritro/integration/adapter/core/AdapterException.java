/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
  private static final long serialVersionUID = 1L;
}

/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.adapter.core;

/** Thrown out of an operation; the host ends the action with the error status. */
public class AdapterExecutionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AdapterExecutionException(String message) {
    super(message);
  }

  public AdapterExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}

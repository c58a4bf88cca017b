/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util.exceptions;

public class iXconException extends Exception {
  private static final long serialVersionUID = 1L;

  public iXconException(String message, Throwable cause) {
    super(message, cause);
  }
}

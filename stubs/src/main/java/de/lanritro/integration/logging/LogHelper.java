/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

  private LogHelper() {
  }

  public static void generalError(Throwable error) {
    LOGGER.error(error.getMessage(), error);
  }
}

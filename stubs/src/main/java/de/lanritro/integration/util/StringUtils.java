/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util;

public final class StringUtils {
  private StringUtils() {
  }

  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  public static boolean isNotEmpty(String text) {
    return !isEmpty(text);
  }
}

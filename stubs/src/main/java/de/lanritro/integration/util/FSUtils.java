/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util;

import java.net.URLConnection;

public final class FSUtils {
  private FSUtils() {
  }

  public static String getMimeType(String fileName) {
    String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
    return mimeType == null ? "application/octet-stream" : mimeType;
  }
}

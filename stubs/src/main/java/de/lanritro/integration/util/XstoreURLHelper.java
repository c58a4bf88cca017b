/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util;

import java.io.File;

import de.lanritro.x4.server.project.repository.RepositoryRegistry;

public final class XstoreURLHelper {
  private XstoreURLHelper() {
  }

  /** The URL of a folder of the repository. */
  public static String encodeXstoreUrl(String folder) {
    return new File(RepositoryRegistry.getInstance().getFolder(), folder).toURI().toString();
  }
}

/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.x4.server.project.repository;

import java.io.File;

/** One repository of plain files for every user, in the folder that the property x4.repository names. */
public final class RepositoryRegistry {
  private static final RepositoryRegistry INSTANCE = new RepositoryRegistry();

  private RepositoryRegistry() {
  }

  public static RepositoryRegistry getInstance() {
    return INSTANCE;
  }

  public File getFolder() {
    return new File(System.getProperty("x4.repository", "repository"));
  }

  public Repository getRepository(String userId) {
    return new Repository(getFolder());
  }
}

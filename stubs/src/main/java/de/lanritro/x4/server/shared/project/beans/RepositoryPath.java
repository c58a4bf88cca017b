/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.x4.server.shared.project.beans;

/** A document in a user's project: the project, then the folders and the file name. */
public class RepositoryPath {
  private final String project;
  private final String[] path;

  /** The stand-in repository keeps no use for the flag. */
  public RepositoryPath(String userId, String project, boolean flag, String[] path) {
    this.project = project;
    this.path = path;
  }

  public String getProject() {
    return project;
  }

  public String[] getPath() {
    return path;
  }
}

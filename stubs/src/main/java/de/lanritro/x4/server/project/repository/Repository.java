/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.x4.server.project.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

/** Documents as plain files: a path resolves to folder/project/path... */
public class Repository {
  private final File folder;

  Repository(File folder) {
    this.folder = folder;
  }

  public InputStream read(RepositoryPath path) throws IOException {
    return Files.newInputStream(resolve(path));
  }

  public void write(RepositoryPath path, InputStream content) throws IOException {
    Path file = resolve(path);
    Files.createDirectories(file.getParent());
    Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
  }

  private Path resolve(RepositoryPath path) {
    return folder.toPath().resolve(Path.of(path.getProject(), path.getPath()));
  }
}

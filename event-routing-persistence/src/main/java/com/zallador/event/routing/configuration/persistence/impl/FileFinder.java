/*
 * Walks a directory tree with Files.walkFileTree and stops at the first visited file whose last
 * path element equals the given name exactly. It returns that file's absolute path, or null when
 * the walk ends without a match. I/O errors during the walk are rethrown as
 * PersistedConfigurationException.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class FileFinder extends SimpleFileVisitor<Path> {
  private final String name;

  public FileFinder(String name) {
    this.name = name;
  }

  private Path found = null;

  private Path getFound() {
    return found;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
    Path fileName = file.getFileName();
    // The comparison is case-sensitive. When several files share the name, the one returned
    // depends on the walk order.
    if (fileName != null && fileName.toString().equals(name)) {
      found = file.toAbsolutePath();
      return FileVisitResult.TERMINATE;
    }
    return FileVisitResult.CONTINUE;
  }

  public static Path find(Path loc, String name) throws PersistedConfigurationException {
    FileFinder fileFinder = new FileFinder(name);
    try {
      Files.walkFileTree(loc, fileFinder);
    } catch (IOException e) {
      throw new PersistedConfigurationException(e);
    }

    return fileFinder.getFound();
  }
}

/*
 * Records a generated diff file's path, with its byte size read from disk by the one-argument
 * constructor.
 */
package ai.grazie.rules.testFramework.corpus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public record DiffFile(Path path, long size) {
  DiffFile(Path path) throws IOException {
    this(path, Files.size(path));
  }
}

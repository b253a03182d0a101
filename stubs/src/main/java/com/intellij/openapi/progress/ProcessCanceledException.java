// Stand-in for the IDE platform's com.intellij.openapi.progress.ProcessCanceledException: a canceled computation.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    super(cause);
  }
}

// Stand-in for the IDE platform's com.intellij.openapi.progress.ProgressManager: cancellation is the thread's
// interruption, the only way this host cancels work.
package com.intellij.openapi.progress;

public final class ProgressManager {
  private ProgressManager() {
  }

  public static void checkCanceled() throws ProcessCanceledException {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
  }
}

package ai.grazie.rules.util;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;

/**
 * Lets Java call a suspend function that completes without suspending; a failure passed to it is rethrown.
 */
public final class EmptyContinuation implements Continuation<Object> {
  public static final EmptyContinuation INSTANCE = new EmptyContinuation();

  private EmptyContinuation() {
  }

  @Override
  public @NotNull CoroutineContext getContext() {
    return EmptyCoroutineContext.INSTANCE;
  }

  @Override
  public void resumeWith(@NotNull Object result) {
    if (result instanceof kotlin.Result.Failure failure) {
      throw new RuntimeException(failure.exception);
    }
  }
}

/*
 * Stand-in for the web engine's GeckoResult (org.mozilla.geckoview), which no registry here serves.
 * Only what GeckoMeetingEngine and GeckoPhoto call: a result that holds a value or an error, and
 * listeners run at once when it is already complete, or when it completes later.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {

  /** Takes a completed value. */
  public interface Consumer<V> {
    void accept(V value);
  }

  /** Turns a value into the next result. */
  public interface OnValueListener<V, U> {
    GeckoResult<U> onValue(V value) throws Throwable;
  }

  /** Turns an error into a result. */
  public interface OnExceptionListener<V> {
    GeckoResult<V> onException(Throwable error) throws Throwable;
  }

  private boolean complete;
  private T value;
  private Throwable error;
  private final List<Runnable> waiting = new ArrayList<>();

  public GeckoResult() {
  }

  public static <U> GeckoResult<U> fromValue(U value) {
    GeckoResult<U> result = new GeckoResult<>();
    result.complete(value);
    return result;
  }

  public static <U> GeckoResult<U> fromException(Throwable error) {
    GeckoResult<U> result = new GeckoResult<>();
    result.completeExceptionally(error);
    return result;
  }

  public static GeckoResult<AllowOrDeny> allow() {
    return fromValue(AllowOrDeny.ALLOW);
  }

  public static GeckoResult<AllowOrDeny> deny() {
    return fromValue(AllowOrDeny.DENY);
  }

  public synchronized void complete(T value) {
    if (complete) {
      return;
    }
    this.value = value;
    this.complete = true;
    runWaiting();
  }

  public synchronized void completeExceptionally(Throwable error) {
    if (complete) {
      return;
    }
    this.error = error;
    this.complete = true;
    runWaiting();
  }

  private void runWaiting() {
    List<Runnable> now = new ArrayList<>(waiting);
    waiting.clear();
    for (Runnable task : now) {
      task.run();
    }
  }

  private synchronized void whenComplete(Runnable task) {
    if (complete) {
      task.run();
    } else {
      waiting.add(task);
    }
  }

  /** Runs [onValue] or [onError] once the result is known. */
  public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
    whenComplete(() -> {
      if (error == null) {
        if (onValue != null) {
          onValue.accept(value);
        }
      } else if (onError != null) {
        onError.accept(error);
      }
    });
  }

  /** The result [next] gives for this value; an error passes through unchanged. */
  public <U> GeckoResult<U> then(OnValueListener<T, U> next) {
    GeckoResult<U> out = new GeckoResult<>();
    whenComplete(() -> {
      if (error != null) {
        out.completeExceptionally(error);
        return;
      }
      try {
        GeckoResult<U> step = next.onValue(value);
        if (step == null) {
          out.complete(null);
        } else {
          step.accept(out::complete, out::completeExceptionally);
        }
      } catch (Throwable thrown) {
        out.completeExceptionally(thrown);
      }
    });
    return out;
  }

  /** This result, or the one [handler] gives for its error. */
  public GeckoResult<T> exceptionally(OnExceptionListener<T> handler) {
    GeckoResult<T> out = new GeckoResult<>();
    whenComplete(() -> {
      if (error == null) {
        out.complete(value);
        return;
      }
      try {
        GeckoResult<T> step = handler.onException(error);
        if (step == null) {
          out.complete(null);
        } else {
          step.accept(out::complete, out::completeExceptionally);
        }
      } catch (Throwable thrown) {
        out.completeExceptionally(thrown);
      }
    });
    return out;
  }
}

// Stand-in for the GeckoView engine, which is not served here: a result that completes once, with a
// value or an exception. Listeners run on the completing call (the engine's looper hand-off is left
// out), at once when the result is already complete.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * Supports chaining only through then and accept; the engine's GeckoResult also offers map,
 * exceptionally, poll and cancel, which this stub lacks, so code that needs those cannot run
 * against it.
 */
public class GeckoResult<T> {
    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean complete;
    private T value;
    private Throwable exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(final U value) {
        final GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <T> GeckoResult<T> fromException(final Throwable error) {
        final GeckoResult<T> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    public void complete(final T value) {
        this.value = value;
        finish();
    }

    public void completeExceptionally(final Throwable exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        if (complete) {
            throw new IllegalStateException("result is already complete");
        }
        complete = true;
        for (final Runnable runnable : waiting) {
            runnable.run();
        }
        waiting.clear();
    }

    private void whenComplete(final Runnable runnable) {
        if (complete) {
            runnable.run();
        } else {
            waiting.add(runnable);
        }
    }

    public <U> GeckoResult<U> then(final OnValueListener<T, U> listener) {
        final GeckoResult<U> next = new GeckoResult<>();
        whenComplete(() -> {
            if (exception != null) {
                next.completeExceptionally(exception);
                return;
            }
            final GeckoResult<U> chained;
            try {
                chained = listener.onValue(value);
            } catch (Throwable error) {
                next.completeExceptionally(error);
                return;
            }
            if (chained == null) {
                next.complete(null);
            } else {
                chained.whenComplete(() -> {
                    if (chained.exception != null) {
                        next.completeExceptionally(chained.exception);
                    } else {
                        next.complete(chained.value);
                    }
                });
            }
        });
        return next;
    }

    public GeckoResult<Void> accept(final Consumer<T> consumer) {
        return then(value -> {
            consumer.accept(value);
            return null;
        });
    }
}

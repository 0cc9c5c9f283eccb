/*
 * Blocks on a subclass-supplied future for a bounded number of milliseconds and turns a timeout
 * into a false result.
 */
package adb;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class FutureWaiter {
    protected abstract CompletableFuture<?> completion();

    public final boolean awaitCompletion(long timeout) {
        try {
            completion().get(timeout, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            // The future is not cancelled here, so it may still complete later.
            return false;
        } catch (Throwable thrown) {
            // Interruption and execution failures propagate without being wrapped
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the throwable is rethrown unchanged even when it
        // is a checked exception.
        throw (T) thrown;
    }
}

/*
 * Null checks, equality and resource closing shared by the app's classes.
 */
package util;

import core.FailureResult;

import java.io.Closeable;
import java.io.IOException;

public final class Objects {
    private Objects() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /**
     * Closes after a use block: a failure while closing is added to cause when the block failed,
     * and thrown when it did not.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    public static FailureResult createFailure(Throwable exception) {
        return new FailureResult(exception);
    }
}

/*
 * Argument guard that throws IllegalArgumentException, with the message from String.valueOf, when
 * given null.
 */
package app.apiresult;

public final class ArgumentChecks {

    public static void checkNotNull(Object obj, Object errorMessage) {
        if (obj == null) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

}

/*
 * Sleeps the calling thread, turning an interruption into an unchecked RuntimeException.
 */
package app.util;

public class ThreadUtil {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

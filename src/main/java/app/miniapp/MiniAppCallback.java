/*
 * Declares a no-argument callback with no result, used to signal completion.
 */
package app.miniapp;

public interface MiniAppCallback {
    void onComplete();
}

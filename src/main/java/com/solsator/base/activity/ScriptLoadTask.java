/*
 * Main-thread step that runs the downloaded script in the owner's WebView as a javascript: URL.
 */
package com.solsator.base.activity;

public class ScriptLoadTask implements Runnable {
    public final PageFinishedTask owner;
    public final String script;

    public ScriptLoadTask(PageFinishedTask owner, String script) {
        this.owner = owner;
        this.script = script;
    }

    @Override
    public void run() {
        owner.view.loadUrl("javascript:" + script);
    }
}

/*
 * Fires once when a PooledWebView's load takes too long. If the page has not finished, it marks
 * the load failed, destroys the view on the main thread and reports it through onWebViewCrashed.
 */
package app.jsbridge;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
    public PooledWebView owner;

    public TimeoutTask(PooledWebView owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        if(owner==null
                || owner.getContext() == null){
            cancel();
            return;
        }
        // Only a load still at 0 moves to 2; if onPageFinished already set 1, the timeout does
        // nothing.
        if(owner.getLoadState().compareAndSet(0, 2)){
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    owner.destroy();
                    if(owner.getTimer()!=null){
                        owner.getTimer().cancel();
                        owner.getTimer().purge();
                    }
                    if(owner.eventListener != null){
                        owner.eventListener.onWebViewCrashed();
                    }
                }
            });
        }
    }
}

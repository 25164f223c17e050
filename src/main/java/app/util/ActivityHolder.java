/*
 * Process-wide holder for one Activity reference, written with setActivity and read with
 * getActivity; the eagerly created static instance is shared by every caller.
 */
package app.util;

import android.app.Activity;

public class ActivityHolder {

    public static ActivityHolder instance = new ActivityHolder();
    public static ActivityHolder getInstance(){
        return instance;
    }

    public Activity activity = null;
    public Object lock = new Object();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        synchronized (lock){
            this.activity = activity;
        }
    }
}

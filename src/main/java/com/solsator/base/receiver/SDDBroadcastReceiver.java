/*
 * Broadcast receiver that hands each received intent to the one listener set through setListener.
 */
package com.solsator.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SDDBroadcastReceiver extends BroadcastReceiver {
    public ReceiveListener listener;
    public SDDBroadcastReceiver() {

    }

    public void setListener(ReceiveListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no null check: the listener must be set before the receiver is registered, or
        // the first broadcast throws NullPointerException.
        listener.onIntentReceived(context, intent);
    }

    public interface ReceiveListener {
        public void onIntentReceived(Context context, Intent intent);
    }

}

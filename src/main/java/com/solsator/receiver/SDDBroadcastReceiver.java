package com.solsator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 使用上下文 API 注册广播接收器时，接收器仅侦听上下文处于活动状态期间发送的广播。
 * 此行为意味着，您通过上下文注册的接收器中所侦听的广播较少（针对该广播）。
 * 如果您希望某个上下文不再接收广播，可以通过 unregisterReceiver 取消注册接收器。
 * 注意：需要在组件销毁前取消注册接收器。例如，如果您在 Activity 的 onCreate() 中
 * 注册接收器，应在 onDestroy() 中将其取消注册以防止其泄露 Activity 上下文。
 * 如果在 Activity 的 onResume() 中注册接收器，应在 onPause() 中取消注册，以防止重复注册（
 * 如果您不希望在 Activity 暂停时接收广播，可以选择采用此做法）。
 */
public class SDDBroadcastReceiver extends BroadcastReceiver{
    public ReceiveCallback callback;

    /**
     * Set this before the receiver is registered, because onReceive hands every broadcast straight
     * to the callback and does not check it first.
     */
    public void setCallback(ReceiveCallback callback){
        this.callback = callback;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onBroadcast(context,intent);
    }

    public interface ReceiveCallback {
        /**
         * 如果新创建了子线程，在不需要前记得结束掉
         */
        void onBroadcast(Context context,Intent intent);
    }
}

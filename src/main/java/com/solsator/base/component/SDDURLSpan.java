/*
 * A link span that routes clicks by URL. A mini-app link opens that app's index page by numeric
 * id. A protocol link is replaced by a configured string looked up by name and then opened like
 * any other URL in NativeWebViewActivity.
 */
package com.solsator.base.component;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import app.util.ActivityHolder;
import app.infra.AgreementManager;

import com.solsator.base.activity.NativeWebViewActivity;
import com.solsator.base.activity.SDDActivity;

public class SDDURLSpan extends URLSpan {
    public Context context;
    /**
     * Kept apart from the base URL because onClick rewrites it for protocol links; after such a
     * click the field holds the looked-up value.
     */
    public String url;


    public SDDURLSpan(Context ctx, String url) {
        super(url);
        this.url = url;
        context = ctx;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Log.i("SDDURLSpan", "SDDURLSpan.onClick");

        Intent intent = new Intent(context, NativeWebViewActivity.class);
        String miniAppPrefix = "sdd://open_mini_app?id=";
        if(url.startsWith(miniAppPrefix)) {
            String appId = url.substring(miniAppPrefix.length());
            SDDActivity.openIndexPage(ActivityHolder.getInstance().getActivity(), Integer.parseInt(appId));
        } else {
            String protocolPrefix = "sdd://open_protocol?name=";
            if(url.startsWith(protocolPrefix)){
                url = url.substring(protocolPrefix.length());
                url = AgreementManager.getInstance().getConfigString(url);
            }
            intent.putExtra("url", url);
            // CLEAR_TOP finishes any activities above an existing instance in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With a null context nothing opens, though the click is still logged.
            if (context != null) {
                context.startActivity(intent);
            }
        }
        Log.i("SDDURLSpan", "URLSpan.url=" + url);
    }
}

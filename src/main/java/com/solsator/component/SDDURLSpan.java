/*
 * Handles clicks on a link in text by the url's prefix. An open_mini_app link opens that mini
 * app's default page by numeric id. An open_protocol link is first resolved to an address by name,
 * and that address, or any other url, is opened in NativeWebViewActivity.
 */
package com.solsator.component;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import core.app.ContextHolder;
import core.app.manager.ProtocolManager;

import com.solsator.activity.NativeWebViewActivity;
import com.solsator.activity.SDDActivity;

/**
 * 内容中的超级链接
 *
 */
public class SDDURLSpan extends URLSpan {

    private String url;
    private Context context;

    public SDDURLSpan(Context context, String url) {
        super(url);
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Log.i("SDDURLSpan", "SDDURLSpan.onClick");

        Intent intent = new Intent(context, NativeWebViewActivity.class);
        //判断打开协议
        if (url.startsWith("sdd://open_mini_app?id=")) {
            // 23 is the length of the open_mini_app prefix, so the rest must be a decimal id or
            // parseInt throws.
            String mini_app_id_str = url.substring(23);
            SDDActivity.openDefaultPage(ContextHolder.getInstance().getContext(), Integer.parseInt(mini_app_id_str));
        } else {
            if (url.startsWith("sdd://open_protocol?name=")) {
                String protocol_name = url.substring(25);
                //按协议名取得地址
                this.url = ProtocolManager.getInstance().getProtocolUrl(protocol_name);
            }
            intent.putExtra("url", url);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (context != null)
                context.startActivity(intent);
        }

        Log.i("SDDURLSpan", "URLSpan.url=" + url);
    }
}

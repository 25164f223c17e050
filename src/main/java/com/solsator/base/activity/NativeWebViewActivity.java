package com.solsator.base.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.ResourceLoader;

import com.solsator.base.R;

public class NativeWebViewActivity extends AppCompatActivity {
    public WebView web_view;

    @SuppressLint("JavascriptInterface")
    public void loadContent() {
        String url = getIntent().getStringExtra("url");
        // Any url not starting with http is treated as local; a scheme other than the two below
        // leaves the view empty.
        if (!(url.startsWith("https") || url.startsWith("http"))) {
            byte[] buffer = null;
            if (url.startsWith("localassets://")) {
                // 14 and 8 are the lengths of the two prefixes, so only the path after them
                // remains.
                url = url.substring(url.indexOf("localassets://") + 14);
                buffer = ResourceLoader.getInstance().readAsset(this, url);
            } else if (url.startsWith("local://")) {
                url = url.substring(url.indexOf("local://") + 8);
                buffer = ResourceLoader.getInstance().readPlainCached(url, false, false);
            }

            if (buffer != null && buffer.length > 0) {
                // The stripped path is also the base URL, and the bytes decode with the platform
                // default charset; a null or empty buffer loads nothing.
                web_view.loadDataWithBaseURL(url, new String(buffer), "text/html", "utf-8", "");
            }
        } else {
            web_view.loadUrl(url);
        }

        web_view.setWebViewClient(new PageClient(this));
        // back() is what the error page built in PageClient.onReceivedError calls from its
        // heading.
        web_view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void back() {
                finish();
            }
        }, "android");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_web_view);

        web_view = findViewById(R.id.native_web_view);
        WebSettings settings = web_view.getSettings();
        // JavaScript is enabled before loading, which the back bridge and the scripts injected by
        // PageClient both need.
        settings.setJavaScriptEnabled(true);

        loadContent();
    }
}

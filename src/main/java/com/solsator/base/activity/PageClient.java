/*
 * WebView client for NativeWebViewActivity. When the page whose URL equals the filter_url extra
 * finishes loading and an rjs extra is present, it hands a PageFinishedTask to the task executor.
 * That task downloads the script through downloadSource and later injects it into the page.
 * Downloads pass only for hosts in trustedHosts, as checked by TrustedHostVerifier. A failed
 * main-frame load is replaced by a short error page whose heading calls the activity's back()
 * bridge.
 */
package com.solsator.base.activity;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.database.ResourceLoader;
import app.task.TaskExecutor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PageClient extends WebViewClient {
    public final NativeWebViewActivity activity;

    public String[] trustedHosts = new String[]{
            "https://www.appsite.example",
            "https://ai.appsite.example",
            "https://openfile.appsite.example"
    };

    public PageClient(NativeWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        String filter_url = activity.getIntent().getStringExtra("filter_url");
        // When filter_url is absent the comparison is always false, so injection runs only when
        // both extras are set.
        if (!url.equals(filter_url)) {
            return;
        }

        String rjs = activity.getIntent().getStringExtra("rjs");
        if (rjs == null) {
            return;
        }

        TaskExecutor.getInstance().execute(new PageFinishedTask(this, rjs, view));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors for subresources such as images are ignored; only the main document gets the
        // error page.
        if (!request.isForMainFrame()) {
            return;
        }
        String html = "<h3 onclick='android.back();'>返回</h3>"
                + "<div>当前网页无法显示,请检查网络或稍后重试!</div>"
                + "<div>(" + error.getDescription() + ")</div>";
        view.loadData(html, "text/HTML", "UTF-8");
    }

    /**
     * Reads the whole stream in 1024-char chunks with the default charset and always closes it; on
     * a read error it returns whatever text was read so far.
     */
    public final String readStream(InputStream inputStream) {
        int len = 0;
        char[] buffer = new char[1024];
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStreamReader reader = new InputStreamReader(inputStream);
            while ((len = reader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ResourceLoader.closeInputQuietly(inputStream);
        }
        return stringBuilder.toString();
    }

    public final String downloadSource(String runJsUrl) {
        String data = "";
        try {
            // A non-https URL fails the cast, and any failure yields an empty string instead of an
            // exception.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(runJsUrl).openConnection();
            conn.setHostnameVerifier(new TrustedHostVerifier(this));
            // The 10-second limits on connecting and on each read keep the background task from
            // waiting indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            data = readStream(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}

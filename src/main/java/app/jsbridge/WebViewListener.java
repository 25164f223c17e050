/*
 * Base callback set for PooledWebView; every method is a no-op or a default, and WebViewPool
 * overrides the ones it needs.
 */
package app.jsbridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

public class WebViewListener {


    /**
     * The default throws, so any listener that receives file or local-host requests must override
     * this.
     */
    public WebResourceResponse interceptRequest(PooledWebView webview, Uri uri) {
        throw new NullPointerException();
    }

    /**
     * 返回true时拦截url
     */
    public boolean shouldOverrideUrl(PooledWebView webview,String url){
        return false;
    }

    public void onPageStarted(PooledWebView webview,String url, Bitmap favicon){}

    public void onPageFinished(PooledWebView webview,String url) {}

    public void onFileChooser(ValueCallback<Uri[]> filePathCallback) {}

    public void onProgressChanged(PooledWebView webview,int newProgress) {}

    public void onWebViewCrashed(){}
}

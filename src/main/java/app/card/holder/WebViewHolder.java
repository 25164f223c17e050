package app.card.holder;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.card.model.AdItem;
import app.card.model.BaseItem;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class WebViewHolder extends BaseViewHolder {

    public WebView webView;
    public WebViewHolder(View itemView, Activity activity, WebView webView) {
        super(itemView, activity);
        this.webView = webView;
        // itemView must be a ConstraintLayout, and webView must not have a parent yet, or addView
        // throws.
        ConstraintLayout layout = (ConstraintLayout) itemView;
        layout.addView(webView);
    }

    @Override
    public void bind(BaseItem item) {
        AdItem adItem = (AdItem) item;
        // The tag must be an AtomicInteger. Only a bind that moves it from 0 to 1 goes on to load.
        if (!((AtomicInteger) webView.getTag()).compareAndSet(0, 1)) {
            return;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AtomicInteger locking = (AtomicInteger) webView.getTag();

                // The tag becomes 2 only from 1 (first load) or 3 (reload).
                locking.compareAndSet(1, 2);
                locking.compareAndSet(3, 2);
            }
        });
        webView.loadUrl(adItem.getUrl());

        Timer t = new Timer();
        // From 15 s on, this runs every 1 ms until the tag reads 2. It reloads only if it can move
        // the tag from 1 to 3, i.e. the first load has not finished.
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                AtomicInteger locking = (AtomicInteger) webView.getTag();
                if (locking.get() == 2) {
                    t.cancel();
                    t.purge();
                } else {
                    if (locking.compareAndSet(1, 3)) {
                        // WebView calls must come from the UI thread, not the Timer's.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(adItem.getUrl());
                            }
                        });
                    }
                }
            }
        }, 15000, 1);
    }
}

/*
 * Shows either the privacy policy or the terms of use in a WebView, picked by the "web_type"
 * intent extra, under a title bar whose back button finishes the activity. PageLoadClient drives a
 * CustomLoadLayout overlay. A page start shows the loading state and arms a 30-second timeout on a
 * background HandlerThread. A page finish disarms the timeout and hides the overlay, while a
 * main-frame error or an expired timeout switches the overlay to its error state. Tapping the
 * error state reloads the same URL, and onDestroy quits the timeout thread.
 */
package com.telvavo.workoutwoman.weightloss;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomLoadLayout;

import net.vallara.land.utils.Logger;

public class CustomWebActivity extends BaseActivity {
    private static final String TAG = CustomWebActivity.class.getSimpleName();
    private WebView webView;
    private String url;
    private CustomLoadLayout loadLayout;
    private PageLoadClient pageLoadClient;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_custom_web);
        TextView titleV = (TextView) findViewById(R.id.custom_web_title);
        findViewById(R.id.tool_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The default of 1 selects the privacy policy; any other value falls through to the terms
        // of use, not just 2.
        int type = getIntent().getIntExtra("web_type", 1);
        if (type == 1) {
            url = getString(R.string.me_privacy_policy_url);
            titleV.setText(R.string.me_private_Policy);
        } else {
            url = getString(R.string.me_terms_of_use_url);
            titleV.setText(R.string.me_terms_of_use);
        }
        initWebView();
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.custom_web_view);
        webView.loadUrl(url);
        pageLoadClient = new PageLoadClient();
        webView.setWebViewClient(pageLoadClient);
        webView.getSettings().setUserAgentString(CommonUtils.getUserAgent());
        loadLayout = (CustomLoadLayout) findViewById(R.id.custom_load_layout);
        // A retry reloads the stored url, which fires onPageStarted again, so the loading state
        // returns and the timeout is re-armed.
        loadLayout.setOnClickErrorListener(new CustomLoadLayout.ErrorClickListener() {
            @Override
            public void onErrorClick() {
                webView.loadUrl(url);
            }
        });
    }

    private void hideLoading() {
        loadLayout.hideLoading();
        loadLayout.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadLayout.showLoading();
    }

    private void showLoadError() {
        loadLayout.showError();
    }

    @Override
    protected void onDestroy() {
        pageLoadClient.timeoutThread.quit();
        super.onDestroy();
    }

    public class PageLoadClient extends WebViewClient {
        /**
         * Written on the main thread by the page callbacks and read by the timeout runnable on the
         * timeout thread, hence volatile.
         */
        private volatile boolean pageLoading = false;
        /**
         * Keeps onPageFinished from hiding the overlay after an error, so the error view and its
         * retry tap stay on screen.
         */
        private boolean loadFailed = false;
        /**
         * Each client starts its own HandlerThread just to time loads; the activity quits it in
         * onDestroy.
         */
        private HandlerThread timeoutThread = new HandlerThread("CustomWebViewClient");
        private Handler timeoutHandler;

        public PageLoadClient() {
            // The thread has to be started before getLooper is called, because a thread that has
            // not started has no looper to hand to the Handler.
            timeoutThread.start();
            timeoutHandler = new Handler(timeoutThread.getLooper());
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            Logger.debug(TAG, "page started: " + url);
            pageLoading = true;
            loadFailed = false;
            showLoading();
            // Each page start queues one more delayed check, and onPageFinished removes all of
            // them together.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pageLoading) {
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because the page may finish
                                // between the background check and this post running. Without it,
                                // a late timeout would cover a loaded page with the error view.
                                if (!pageLoading) {
                                    return;
                                }
                                loadFailed = true;
                                showLoadError();
                                view.stopLoading();
                            }
                        });
                    }
                }
            }, 30000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "page finished: " + url);
            pageLoading = false;
            // Passing null clears every pending timeout check, including those queued by earlier
            // page starts.
            timeoutHandler.removeCallbacksAndMessages(null);
            if (!loadFailed) {
                hideLoading();
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError error) {
            Logger.debug(TAG, "page error.");
            // Failures of images, scripts and other subresources are ignored, so only a failed
            // main page shows the error.
            if (!webResourceRequest.isForMainFrame()) {
                return;
            }
            loadFailed = true;
            showLoadError();
        }
    }
}

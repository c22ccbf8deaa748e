package com.brisanor.android.lcmn.banners;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the library banner: a page made of the configured banner script, loaded with the
 * authorized origin as its base URL so that the ad host accepts it. The ad service behind the
 * script is not part of this project.
 */
public class BannerView extends WebView {

    public interface OnBannerListener {
        void onLoadingStarted();
        void onLoadingFailed();
        void onLoadingCompleted();
    }

    private String mBannerScript;
    private String mAuthorizedOrigin;
    private OnBannerListener mListener;
    private boolean mLoadingFailed;

    public BannerView(Context context) {
        super(context);
        init();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadingFailed = false;
                if (mListener != null) {
                    mListener.onLoadingStarted();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself fails the banner, not one of its resources.
                if (request.isForMainFrame()) {
                    mLoadingFailed = true;
                    if (mListener != null) {
                        mListener.onLoadingFailed();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mLoadingFailed && mListener != null) {
                    mListener.onLoadingCompleted();
                }
            }
        });
    }

    public void configure(String bannerScript, String authorizedOrigin, OnBannerListener listener) {
        mBannerScript = bannerScript;
        mAuthorizedOrigin = authorizedOrigin;
        mListener = listener;
        loadBanner();
    }

    /**
     * Loads the configured banner again; does nothing before configure.
     */
    @Override
    public void reload() {
        if (mBannerScript != null) {
            loadBanner();
        }
    }

    private void loadBanner() {
        loadDataWithBaseURL(mAuthorizedOrigin, "<html><body>" + mBannerScript + "</body></html>", "text/html", "UTF-8", null);
    }
}

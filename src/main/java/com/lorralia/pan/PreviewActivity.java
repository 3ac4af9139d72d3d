/*
 * Opens a URL in a WebView with JavaScript and DOM storage enabled, titled from the intent or a
 * default title. When a page asks for full screen, the chrome client moves that view into
 * customViewContainer and hides the WebView. hideCustomView reverses this. Back leaves full screen
 * first, then steps back through the page history, and only then closes the screen.
 */
package com.lorralia.pan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** 网页预览：文档、网页版、注册页。WebView 与 Http 共用 CookieManager，即同一登录态。 */
public class PreviewActivity extends AppCompatActivity {
    private WebView web;
    private ViewGroup customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public static void open(Context ctx, String url, String title) {
        Intent it = new Intent(ctx, PreviewActivity.class);
        it.putExtra("url", url);
        it.putExtra("title", title);
        ctx.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        String t = getIntent().getStringExtra("title");
        setTitle(TextUtils.isEmpty(t) ? getString(R.string.preview_title) : t);
        web = findViewById(R.id.previewWeb);
        customViewContainer = findViewById(R.id.customViewContainer);
        CookieManager.getInstance().setAcceptCookie(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // With a plain WebViewClient set, links load inside this WebView instead of being handed
        // to another app.
        web.setWebViewClient(new WebViewClient());
        // A page's own full screen (e.g. a video) is shown in customViewContainer above the page.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                customView = view;
                customViewCallback = callback;
                customViewContainer.addView(view);
                customViewContainer.setVisibility(View.VISIBLE);
                web.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() { hideCustomView(); }
        });
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    private void hideCustomView() {
        // Returns when nothing is in full screen, so a repeated hide changes nothing.
        if (customView == null) return;
        customViewContainer.removeView(customView);
        customViewContainer.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        // Cleared before the page is told, so customView is non-null only while a full-screen view
        // is attached.
        customView = null;
        customViewCallback.onCustomViewHidden();
    }

    @Override
    public void onBackPressed() {
        if (customView != null) hideCustomView();
        else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView as the activity ends; it must not be used after this.
        web.destroy();
        super.onDestroy();
    }
}

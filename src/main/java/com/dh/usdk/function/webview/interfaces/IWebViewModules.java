package com.dh.usdk.function.webview.interfaces;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * What the web view's clients and bridge reach of the view that shows a page: the in-game
 * DhWebViewContainer or DhWebActivity. Its getters are properties in Kotlin (modules.activity,
 * modules.webProgress = x); the defaults serve where an implementer keeps no such value.
 */
public interface IWebViewModules extends IWebViewBase {
    WebView getWebView();

    ViewGroup getRootView();

    IWebViewMessage getIMessage();

    Activity getActivity();

    /** The progress bar or the loading spinner, whichever the attributes ask for. */
    View getWebProgressView();

    default int getWebProgress() {
        return 0;
    }

    void setWebProgress(int progress);

    ImageView getClose();

    Boolean getFull();

    /** The orientation the page is shown in (1 portrait). */
    int getOri();

    default boolean getCanGoBack() {
        return false;
    }

    void setCanGoBack(boolean canBack);

    /** The safe area's insets. */
    Rect getWebViewRect();

    int getBoardHeight();

    /** True: the page handles the back key itself and is told of it. */
    void setBackAction(boolean webBack);

    void updateAlbumMaxCount(int count);

    /** Shows whether the page can go back and forward. */
    void updateNav();

    void setThemeColor(String color);

    /** Focuses the root view, so that it gets the keys. */
    default void requestFocus() {
        ViewGroup root = getRootView();
        if (root != null) {
            root.requestFocus();
        }
    }
}

package com.dh.usdk.function.webview.interfaces;

/**
 * The calls that a web view takes: DhWebViewHelper (from Unity), the in-game DhWebViewContainer
 * and DhWebActivity.
 */
public interface IWebViewBase {
    void create();

    void load(String url);

    void show();

    void show(boolean hideNavigationBar);

    void refresh();

    void hide();

    void destroy();

    void stop();

    void goForward();

    void goBack();
}

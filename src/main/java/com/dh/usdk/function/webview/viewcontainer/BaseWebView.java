package com.dh.usdk.function.webview.viewcontainer;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.dh.usdk.function.webview.bean.DhWebLocation;
import com.dh.usdk.function.webview.interfaces.IWebViewJSMessage;
import com.dh.usdk.function.webview.utils.Base64Util;

/**
 * The in-game web view's frame: its root view lies over the game in the activity's window, where
 * a DhWebLocation puts it, shown by onStart, hidden by onStop and taken away by onDestroy.
 */
public abstract class BaseWebView implements IWebViewJSMessage {
    protected final Activity mActivity;
    /** Null until addRootView and after onDestroy. */
    protected ViewGroup mRootView;
    /** The safe area's insets, those of the display's cutout. */
    protected final Rect rect = new Rect();
    /** No size given: the view fills the window. */
    protected boolean isFull = false;
    private DhWebLocation location = new DhWebLocation();

    public BaseWebView(Activity activity, Bundle bundle) {
        mActivity = activity;
    }

    /** Reads the safe area. */
    public void onCreate(Bundle bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowInsets insets = mActivity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            rect.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
    }

    /** Lays view over the game, hidden until onStart. */
    public void addRootView(ViewGroup view) {
        mRootView = view;
        view.setVisibility(View.GONE);
        view.setFocusableInTouchMode(true);
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public <T extends View> T findViewById(int id) {
        return mRootView.findViewById(id);
    }

    /** The root where the location puts it: its size, its point's margins and its gravity. */
    public void setWindowAdaptation() {
        if (mRootView == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                location.getWidth() > 0 ? location.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT,
                location.getHeight() > 0 ? location.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT,
                location.getGravity());
        params.leftMargin = (int) location.getX();
        params.topMargin = (int) location.getY();
        mRootView.setLayoutParams(params);
    }

    /** The root over the whole window. */
    public void setFullAdaptation() {
        if (mRootView == null) {
            return;
        }
        mRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewAttributes(DhWebLocation location) {
        this.location = location;
        isFull = location.getWidth() <= 0 && location.getHeight() <= 0;
        setWindowAdaptation();
    }

    public void setOrientation(int orientation) {
        location.setOrientation(orientation);
    }

    public void setRootBackgroundColor(int color) {
        if (mRootView != null) {
            mRootView.setBackgroundColor(color);
        }
    }

    /** Hands msg to the page, Base64 as the bridge's answers go. */
    public void callJsFunc(String msg) {
        String data = Base64Util.encodeBase64(msg);
        if (data != null) {
            onMessage(data);
        }
    }

    public void onStart() {
        if (mRootView != null) {
            mRootView.setVisibility(View.VISIBLE);
            mRootView.requestFocus();
        }
    }

    public void onStop() {
        if (mRootView != null) {
            mRootView.setVisibility(View.GONE);
        }
    }

    public void onDestroy() {
        if (mRootView != null && mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        mRootView = null;
    }
}

package com.dh.usdk.ui.login.viewcontainer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dh.usdk.ui.login.viewcontainer.manager.ViewGroupManager;

/**
 * One view of the login UI, shown over the game's activity; ViewGroupManager stacks them. A Java
 * class, so that its views may read mActivity and mBundle and call getMActivity() alike.
 */
public class ViewContainer {
    protected Activity mActivity;
    protected Bundle mBundle;
    private ViewGroup rootView;

    public ViewContainer(Activity activity) {
        mActivity = activity;
    }

    public Activity getMActivity() {
        return mActivity;
    }

    public Bundle getMBundle() {
        return mBundle;
    }

    /** Builds the view from the bundle it was started with. */
    public void onCreate(Bundle bundle) {
        mBundle = bundle;
    }

    /** Shows the view over the activity; it takes the touches of what lies below. */
    public void addRootView(ViewGroup view) {
        rootView = view;
        view.setClickable(true);
        mActivity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public <T extends View> T findViewById(int id) {
        return rootView.findViewById(id);
    }

    /** The back key closes the view. */
    public void onBackPressed() {
        onDestroy();
    }

    /** Removes the view from the activity and from the stack. */
    public void onDestroy() {
        if (rootView != null && rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        ViewGroupManager.getInstance().remove(this);
    }
}

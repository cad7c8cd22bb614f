package com.uzmap.pkg.uzcore;

import android.app.Activity;

/**
 * Stand-in for the APICloud engine's web view (the engine is a host program and is not rebuilt
 * here): it only holds the Activity that the page, and so every module on it, runs in.
 */
public class UZWebView {
    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}

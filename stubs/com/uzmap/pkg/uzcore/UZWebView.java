// Stand-in for the APICloud engine's page view (the engine is a host program that no registry
// serves): it ties a module to the Activity that shows the page.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {
    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}

// Stand-in for the APICloud engine's module base class: a module lives on the page's Activity,
// starts screens from it and gets their results through onActivityResult.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity activity() {
        return webView.getActivity();
    }

    public Context context() {
        return webView.getActivity();
    }

    public void startActivity(Intent intent) {
        activity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }
}

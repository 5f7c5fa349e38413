// Stand-in for the APICloud engine's UZModuleContext: one JS call, its JSON params and its
// callback. delete=false keeps the callback open for more results; delete=true closes it, and
// later results are dropped.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {

    /** What the page's callback function receives. */
    public interface Callback {
        void onResult(boolean success, JSONObject ret, JSONObject err);
    }

    private final Context context;
    private final JSONObject params;
    private final Callback callback;
    private boolean closed = false;

    public UZModuleContext(Context context, JSONObject params, Callback callback) {
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int defaultValue) {
        return params.optInt(name, defaultValue);
    }

    public long optLong(String name) {
        return params.optLong(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(true, ret, null, delete);
    }

    public void error(JSONObject err, boolean delete) {
        answer(false, null, err, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer(false, ret, err, delete);
    }

    private synchronized void answer(boolean success, JSONObject ret, JSONObject err, boolean delete) {
        if (closed) {
            return;
        }
        closed = delete;
        callback.onResult(success, ret, err);
    }
}

package com.sdk.samples;

import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Records what a JS call's callback receives, as the page would. */
public class Recorder implements UZModuleContext.Callback {
    public final List<JSONObject> successes = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errors = new CopyOnWriteArrayList<>();

    @Override
    public void onResult(boolean success, JSONObject ret, JSONObject err) {
        if (success) {
            successes.add(ret);
        } else {
            errors.add(err);
        }
    }

    /** A JS call with these JSON params whose callback this recorder is. */
    public UZModuleContext call(Context context, String params) throws JSONException {
        return new UZModuleContext(context, new JSONObject(params), this);
    }
}

/*
 * Hosts module calls and passes system results back to them through static fields. onCreate
 * records the activity as currentActivity, activity results go to currentUZModule, and permission
 * results become one success or error callback on currentModuleContext. Callers set those fields
 * before starting an activity or permission request whose result they expect.
 */
package com.sdk.samples;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingActivity extends Activity {
    public static Activity currentActivity;
    public static UZModuleContext currentModuleContext;
    public static UZModule currentUZModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a registered module, only the base class sees the result.
        if (currentUZModule != null) {
            currentUZModule.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentModuleContext == null) {
            return;
        }
        // The loop stops at the first denied permission and reports only that one, so one grant
        // and one denial produce a single error naming the denied permission.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("Msg", "权限被拒绝：" + permissions[i]);
                } catch (JSONException e) {
                }
                currentModuleContext.error(ret, false);
                return;
            }
        }
        // An empty grantResults, as when the request is interrupted, also reaches this success,
        // with an empty object.
        currentModuleContext.success(new JSONObject(), false);
    }
}

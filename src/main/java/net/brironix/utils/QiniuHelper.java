/*
 * Wraps one Qiniu UploadManager put. It builds a Configuration from sizes given in megabytes,
 * optionally attaches a progress handler, and turns the completion into a success or error on the
 * given UZModuleContext. Progress callbacks keep the callback open, while the final success or
 * error closes it. A page therefore gets any number of progress events and then one result.
 */
package net.brironix.utils;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sdk.samples.Utils;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/** Uploads a file to Qiniu; the upload token and key come with the call's params, from the app's server. */
public class QiniuHelper {
    /**
     * Files larger than putThresholdMb go up in chunks of chunkSizeMb, the others in one form
     * upload. needProgress 1 calls back {"progress"} with the callback kept open.
     */
    public void upload(final UZModuleContext moduleContext, String path, int chunkSizeMb, int putThresholdMb, int needProgress) {
        String token = moduleContext.optString("token");
        String key = moduleContext.optString("key");
        // Sizes are converted from MB to bytes; for example, 4 becomes 4194304. The int product
        // stays in range only for values up to 2047.
        Configuration config = new Configuration.Builder()
                .chunkSize(chunkSizeMb * 1024 * 1024)
                .putThreshhold(putThresholdMb * 1024 * 1024)
                .build();
        UpProgressHandler progressHandler = null;
        if (needProgress == 1) {
            progressHandler = new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("progress", percent);
                    } catch (JSONException e) {
                    }
                    moduleContext.success(ret, false);
                }
            };
        }
        // Only the progress handler is set here. When needProgress is anything other than 1, it is
        // null and no progress is reported.
        UploadOptions options = new UploadOptions(null, null, false, progressHandler, null);
        // An empty or absent key is passed as null rather than as an empty string.
        new UploadManager(config).put(path, Utils.stringIsNullOrEmpty(key) ? null : key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                JSONObject ret = new JSONObject();
                try {
                    if (info.isOK()) {
                        // The key from the server's response takes precedence; the key handed to
                        // complete is the fallback when the response has none. A missing hash
                        // becomes an empty string.
                        ret.put("key", response.optString("key", key));
                        ret.put("hash", response.optString("hash"));
                        // Passing true closes the callback after this final result, as the error
                        // branch also does.
                        moduleContext.success(ret, true);
                    } else {
                        BrironixUtils.log(null, "Qiniu", info.toString());
                        ret.put("Msg", "上传失败：" + info.error);
                        moduleContext.error(ret, true);
                    }
                } catch (JSONException e) {
                }
            }
        }, options);
    }
}

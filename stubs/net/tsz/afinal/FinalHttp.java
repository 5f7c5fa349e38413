// Stand-in for afinal's FinalHttp (net.tsz.afinal), which no registry serves: the form POST the
// chunked upload calls, handed to OkHttp; the callback runs on the main thread, as afinal's does.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts the form fields in the order they were put, through a shared OkHttp client, or through a
 * copy of it that carries the timeout configTimeout set. onStart is posted before the request is
 * enqueued. Any status of 300 or more ends in onFailure with that status, not in onSuccess.
 */
public class FinalHttp {
    private static final OkHttpClient BASE = new OkHttpClient();
    private OkHttpClient client = BASE;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Connect, read and write timeout, in milliseconds. */
    public void configTimeout(int timeout) {
        client = BASE.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
    }

    public void post(String url, AjaxParams params, final AjaxCallBack<String> callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entries()) {
            form.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(e, 0, String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String message = response.message();
                final String body = response.body().string();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code >= 300) {
                            callBack.onFailure(new IOException(code + " " + message), code, message);
                        } else {
                            callBack.onSuccess(body);
                        }
                    }
                });
            }
        });
    }
}

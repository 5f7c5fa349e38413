// Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http), which no registry serves: what
// FinalHttp calls back on the main thread: onStart before the request, then onSuccess with the
// body, or onFailure with the cause, the HTTP status (0 when there is none) and a message.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {
    public void onStart() {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}

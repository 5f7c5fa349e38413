// Placeholder so the tree compiles; the network and files issue fills it in.
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
    public void configTimeout(int timeout) {
    }

    public void post(String url, AjaxParams params, AjaxCallBack<String> callBack) {
    }
}

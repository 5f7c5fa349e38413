// Placeholder so the tree compiles; the network and files issue fills it in.
package net.tsz.afinal.http;

public class AjaxParams {
    public void put(String key, String value) {
    }
}

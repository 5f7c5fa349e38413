package net.brironix.utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

// Placeholder so the tree compiles; the network and files issue fills it in.
public class QiniuHelper {
    public void upload(UZModuleContext moduleContext, String path, int a, int b, int needProgress) {
    }
}

/*
 * Thin wrappers over Android's Log that write each message at error, warning, debug or info level
 * under one fixed tag.
 */
package cn.telneno.common.util;

import android.util.Log;

public class DebugLog {
    private static final String LOGTAG = "DragonCamera";
    public static final void LOGE(String nMessage) {
        Log.e(LOGTAG, nMessage);
    }

    public static final void LOGW(String nMessage) {
        Log.w(LOGTAG, nMessage);
    }

    public static final void LOGD(String nMessage) {
        Log.d(LOGTAG, nMessage);
    }

    public static final void LOGI(String nMessage) {
        Log.i(LOGTAG, nMessage);
    }
}

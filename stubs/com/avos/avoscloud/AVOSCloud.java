// Stand-in for the analytics service's SDK, which no registry serves: initialize only logs; no
// server is reached.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) {
        Log.d("AVOSCloud", "initialize " + applicationId);
    }
}

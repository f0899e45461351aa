// Stands in for the Mintegral (MBridge) SDK: the SDK object's configuration map and initialization.
package com.mbridge.msdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class a {

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /**
     * Always reports success, ignoring the configuration and context; the real SDK can report
     * failure through onInitFail.
     */
    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitSuccess();
            }
        });
    }
}

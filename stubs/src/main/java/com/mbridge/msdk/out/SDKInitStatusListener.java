// Stands in for the Mintegral (MBridge) SDK: the listener of SDK initialization.
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMessage);
}

// Stands in for the StartApp (Start.io) SDK: the listener told when a rewarded video was watched to the end.
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}

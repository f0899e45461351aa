// Stands in for the Mintegral (MBridge) SDK: an interstitial, which fills when its unit id is in StandInNetworks.filling.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import kotlin.Unit;

public class MBNewInterstitialHandler {

    private final String unitId;
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean loaded;

    /**
     * The context is ignored.
     */
    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the ad fills depends only on unitId being in StandInNetworks.getFilling(), not on a
     * network request.
     */
    public void load() {
        final NewInterstitialListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = StandInNetworks.getFilling().contains(unitId);
            if (current == null) {
                return;
            }
            if (loaded) {
                current.onLoadCampaignSuccess(ids);
                current.onResourceLoadSuccess(ids);
            } else {
                current.onResourceLoadFail(ids, "No fill.");
            }
        });
    }

    /**
     * Displays nothing, and never raises onEndcardShow or onAdCloseWithNIReward as the real SDK
     * can.
     */
    public void show() {
        final NewInterstitialListener current = listener;
        if (!loaded) {
            if (current != null) {
                current.onShowFail(ids, "The ad is not ready.");
            }
            return;
        }
        loaded = false;
        if (current != null) {
            current.onAdShow(ids);
        }
        StandInNetworks.setLastShown(new StandInNetworks.Shown("MINTEGRAL", unitId,
                () -> {
                    if (current != null) {
                        current.onAdClicked(ids);
                    }
                    return Unit.INSTANCE;
                },
                rewarded -> {
                    if (current != null) {
                        if (rewarded) {
                            current.onVideoComplete(ids);
                        }
                        current.onAdClose(ids, new RewardInfo(rewarded));
                    }
                    return Unit.INSTANCE;
                }));
    }
}

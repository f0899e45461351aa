// Stands in for the Mintegral (MBridge) SDK: a rewarded video, which fills when its unit id is in StandInNetworks.filling.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.stubs.StandInNetworks;

import kotlin.Unit;

public class MBRewardVideoHandler {

    private final String unitId;
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean loaded;

    /**
     * The context is ignored.
     */
    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the ad fills depends only on unitId being in StandInNetworks.getFilling(), not on a
     * network request.
     */
    public void load() {
        final RewardVideoListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = StandInNetworks.getFilling().contains(unitId);
            if (current == null) {
                return;
            }
            if (loaded) {
                current.onLoadSuccess(ids);
                current.onVideoLoadSuccess(ids);
            } else {
                current.onVideoLoadFail(ids, "No fill.");
            }
        });
    }

    /**
     * Displays nothing and never raises onEndcardShow; onVideoComplete comes only when the close
     * lambda handed to StandInNetworks.setLastShown gets true.
     */
    public void show() {
        final RewardVideoListener current = listener;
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
                        current.onVideoAdClicked(ids);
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

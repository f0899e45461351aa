// Stands in for the Google Mobile Ads SDK: information about the response an ad was loaded from.
package com.google.android.gms.ads;

public final class ResponseInfo {

    private final String adUnitId;

    public ResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "ResponseInfo(stand-in, " + adUnitId + ")";
    }
}

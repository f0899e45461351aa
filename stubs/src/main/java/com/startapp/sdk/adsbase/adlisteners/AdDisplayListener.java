// Stands in for the StartApp (Start.io) SDK: the listener of an ad's showing.
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdDisplayListener {
    void adDisplayed(Ad ad);

    void adNotDisplayed(Ad ad);

    void adClicked(Ad ad);

    void adHidden(Ad ad);
}

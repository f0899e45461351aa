// Stands in for the AppLovin MAX SDK: the ad a listener event is about.
package com.applovin.mediation;

public interface MaxAd {
}

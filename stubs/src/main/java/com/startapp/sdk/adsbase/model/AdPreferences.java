// Stands in for the StartApp (Start.io) SDK: preferences for an ad load (none are used here).
package com.startapp.sdk.adsbase.model;

public class AdPreferences {
}

// Stands in for the Vungle SDK: the options of playing an ad (none are used here).
package com.vungle.warren;

public class AdConfig {
}

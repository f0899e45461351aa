// Stands in for the Chartboost SDK: its logging levels.
package com.chartboost.sdk.Libraries;

public final class CBLogging {

    public enum Level {
        ALL
    }

    private CBLogging() {
    }
}

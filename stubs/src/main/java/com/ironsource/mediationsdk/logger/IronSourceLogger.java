// Stands in for the IronSource mediation SDK: its logger, here only the tags of log lines.
package com.ironsource.mediationsdk.logger;

public final class IronSourceLogger {

    public enum IronSourceTag {
        API
    }

    private IronSourceLogger() {
    }
}

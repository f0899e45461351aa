// Stands in for the IronSource mediation SDK: the listener of initialization.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}

// Stands in for the IronSource mediation SDK: the placement a rewarded video event is about.
package com.ironsource.mediationsdk.model;

public class Placement {

    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public String toString() {
        return "Placement(" + placementName + ")";
    }
}

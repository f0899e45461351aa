// Stands in for the StartApp (Start.io) SDK: the ad handed to listeners, with the message of its last error.
package com.startapp.sdk.adsbase;

public class Ad {

    String errorMessage;

    Ad() {
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

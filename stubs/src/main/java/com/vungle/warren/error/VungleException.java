// Stands in for the Vungle SDK: the error of a failed init, load or play.
package com.vungle.warren.error;

public class VungleException extends Exception {

    public VungleException(String message) {
        super(message);
    }
}

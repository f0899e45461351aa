/*
 * Abstract AdNetworkBase whose getName always returns "MINTEGRAL".
 */
package com.adivery.sdk

abstract class MintegralNetwork : AdNetworkBase() {

    override fun getName(): String =
    	"MINTEGRAL"
}

/*
 * Adds an onActivityReady hook to AdiveryNetwork subclasses that does nothing unless overridden.
 */
package com.adivery.sdk

import android.app.Activity

abstract class BaseActivityListener : AdiveryNetwork() {

    open fun onActivityReady(activity: Activity) {
    }

}

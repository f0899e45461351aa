/*
 * Show action with an Activity hook that does nothing by default.
 */
package com.adivery.sdk

import android.app.Activity

abstract class ActivityAd: ShowAction()
{
    open fun onActivity(activity: Activity) {}
}

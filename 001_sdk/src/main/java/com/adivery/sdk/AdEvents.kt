/*
 * Declares six abstract lifecycle callbacks, from prepare to finish, for subclasses.
 */
package com.adivery.sdk

abstract class AdEvents
{
    abstract fun onPrepare()

    abstract fun onStart()

    abstract fun onStop()

    abstract fun onPause()

    abstract fun onDestroy()

    abstract fun onFinish()
}

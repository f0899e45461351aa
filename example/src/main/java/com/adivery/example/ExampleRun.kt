package com.adivery.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The example app's run under Robolectric: starts ExampleActivity and lets the SDK work for a few
 * seconds while the listener prints what happens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = ExampleApp::class)
class ExampleRun {

    @Test
    fun run() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }
}

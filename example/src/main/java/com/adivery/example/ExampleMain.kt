package com.adivery.example

import com.adivery.stubs.StandInAdServer
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Starts the stand-in ad server with the example's data, points the SDK at it and runs the
 * example app under Robolectric.
 */
object ExampleMain {

    @JvmStatic
    fun main(args: Array<String>) {
        val server = StandInAdServer().start()
        server.installation = """{"networks":[{"id":"ADIVERY","vast_url":"${server.baseUrl}/vast"}],"cache_time":1}"""
        server.setAdError(ExampleActivity.INTERSTITIAL, 400, """{"errors":["no ad in the example yet"]}""")
        System.setProperty("adivery.base_url", server.baseUrl)
        val result = JUnitCore.runClasses(ExampleRun::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

// Stands in for the outside experiment service's (Apptimize) start options (only holds them).
package com.adivery.sdk

import android.app.Application

class ApptimizeBuilder(val application: Application, val appKey: String, val baseUrl: String) {
    var debugEnabled = false
        private set

    fun setDebugEnabled(enabled: Boolean): ApptimizeBuilder {
        debugEnabled = enabled
        return this
    }
}

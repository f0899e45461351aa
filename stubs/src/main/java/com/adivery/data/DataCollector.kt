// Stands in for the companion data module's DataCollector.
package com.adivery.data

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

class DataCollector(private val context: Context) {
    fun getDataAsTask(): JSONObject {
        val device = JSONObject().put("brand", Build.BRAND).put("model", Build.MODEL)
        val packages = JSONArray()
        context.packageManager.getInstalledPackages(0).forEach { packages.put(it.packageName) }
        return JSONObject()
            .put("device", device)
            .put("collector_version", "1.0")
            .put("installedPackages", packages)
    }
}

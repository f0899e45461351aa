/*
 * Opens an ad's landing URL through a chooser built from one explicit intent per allowed handler
 * package. It returns true once the chooser is started and false after logging when nothing can be
 * launched. The constructor needs "landing_url" and copies the optional "intent_packages" array.
 * With an empty list every handler is allowed. Unlike a plain URL open, failure here gives no
 * fallback, and the caller must act on the returned false.
 */
package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import java.util.LinkedList
import java.util.Locale

class LandingIntentLauncher(config: JSONObject) {
    private val landingUrl = config.getString("landing_url")
    private val packages = LinkedList<String>()

    init {
        val intentPackages = config.optJSONArray("intent_packages")
        if (intentPackages != null) {
            for (i in 0 until intentPackages.length()) {
                this.packages.add(intentPackages.getString(i))
            }
        }
    }

    /**
     * Launches a view intent in a browser according to white-listed packages
     *
     * @param context - A context object
     */
    fun launch(context: Context): Boolean {
        try {
            val uri = Uri.parse(this.landingUrl)
            val viewIntent = Intent(Intent.ACTION_VIEW, uri)
            viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val filteredIntents = LinkedList<Intent>()
            val excludedComponents = ArrayList<ComponentName>()
            val pm = context.packageManager
            val resolveInfos = pm.queryIntentActivities(viewIntent, 0)
            for (ri in resolveInfos) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                val pkgName = ri.activityInfo.packageName
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // An empty list lets every handler through. Otherwise only the installed package
                // name is lowercased, and it is compared with the entries as stored.
                if (this.packages.isNotEmpty() && !this.packages.contains(pkgName.lowercase(Locale.getDefault()))) {
                    excludedComponents.add(ComponentName(pkgName, ri.activityInfo.name))
                    continue
                }
                intent.setPackage(pkgName)
                filteredIntents.add(intent)
            }
            if (filteredIntents.isNotEmpty()) {
                // The first allowed intent becomes the chooser target and the rest are offered as
                // extra choices. For example, with allowed handlers P1, P2 and P3, P1 is the
                // target and P2 and P3 go in EXTRA_INITIAL_INTENTS.
                val chooserIntent = Intent.createChooser((filteredIntents.removeAt(0)), null)
                chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    filteredIntents.toTypedArray<Intent>()
                )
                // Without this exclusion the chooser would also list the rejected handlers, which
                // still resolve the same view intent.
                chooserIntent.putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    excludedComponents.toTypedArray<ComponentName>()
                )
                context.startActivity(chooserIntent)
                return true
            } else {
                // Caught below, so no allowed handler yields false rather than an exception.
                throw ActivityNotFoundException("Whitelisted packages didn't match installed packages")
            }
        } catch (e: Exception) {
            // Any exception, including one from startActivity, is swallowed here, and the caller
            // only sees false.
            AdiveryLogger.logError("Cannot launch intent")
            return false
        }
    }
}

/*
 * Opens the configured landing_url through a chooser limited to handlers whose package is in
 * intent_packages, or open to every handler when that list is empty. The Boolean result reports
 * whether the chooser was started. Any failure, including finding no allowed handler, is logged
 * and yields false.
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

class IntentLauncher(config: JSONObject) {
    private val landingUrl: String = config.getString("landing_url")
    private val packageWhitelist: MutableList<String> = LinkedList()

    init {
        config.optJSONArray("intent_packages")?.let {
            for (i in 0 until it.length()) {
                packageWhitelist.add(it.getString(i))
            }
        }
    }

    fun launchLandingUrl(context: Context): Boolean {
        return try {
            val browserUri = Uri.parse(landingUrl)
            val launchViewIntent = Intent(Intent.ACTION_VIEW, browserUri).apply {
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val initialIntents = LinkedList<Intent>()
            val excludeComponents = ArrayList<ComponentName>()

            context.packageManager.queryIntentActivities(launchViewIntent, 0)
                .forEach { resolveInfo ->
                    val currentIntent = Intent(Intent.ACTION_VIEW).apply {
                        setData(browserUri)
                        val packageName = resolveInfo.activityInfo.packageName
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        // Each allowed handler gets its own intent pinned to its package; package
                        // names are lowercased first, so only lowercase whitelist entries can
                        // match.
                        if (packageWhitelist.isEmpty() || packageWhitelist.contains(packageName.lowercase(Locale.getDefault()))) {
                            setPackage(packageName)
                            initialIntents.add(this)
                        } else {
                            excludeComponents.add(ComponentName(packageName, resolveInfo.activityInfo.name))
                        }
                    }
                }

            if (initialIntents.isNotEmpty()) {
                // The first allowed intent becomes the chooser's target and the rest go in as
                // initial intents. For example, with packages a, b and c and a whitelist of [a,
                // c], a is the target, c is an extra choice and b is excluded.
                val intent = initialIntents.removeAt(0)
                val chooser = Intent.createChooser(intent, null)
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponents.toTypedArray())
                context.startActivity(chooser)
                true
            } else {
                // Caught below like any other exception, so this case also ends in false.
                throw ActivityNotFoundException("Whitelisted packages didn't match installed packages")
            }
        } catch (e: Exception) {
            AdiveryLogger.logInfo("Cannot launch intent")
            false
        }
    }
}

/*
 * Opens the configured landing_url through a system chooser that hides every handler whose package
 * is not in the intent_packages list. When that can't be done, it falls back to openUrl. The list
 * is read once at construction, and a missing intent_packages key leaves it empty.
 */
package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject
import java.util.LinkedList
import java.util.Locale

class ChooserIntentLauncher(config: JSONObject) {
    private val landingUrl: String = config.getString("landing_url")
    private val packageWhitelist: MutableList<String> = LinkedList()

    init {
        val packageWhitelistObj = config.optJSONArray("intent_packages")

        if (packageWhitelistObj != null) {
            for (i in 0 until packageWhitelistObj.length())
                packageWhitelist.add(packageWhitelistObj.getString(i))
        }
    }

    fun launchLandingUrl(context: Context) {
        // An empty list, or an API level below 24 (where Intent.EXTRA_EXCLUDE_COMPONENTS is not
        // available), skips the chooser entirely.
        if (packageWhitelist.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            openUrl(context, landingUrl)
            return
        }
        try {
            val browserUri = Uri.parse(landingUrl)
            val intent = Intent(Intent.ACTION_VIEW, browserUri)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val initialIntents = LinkedList<ComponentName>()
            val excludeComponents = LinkedList<ComponentName>()
            val chooser = Intent.createChooser(intent, null)
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.packageManager.queryIntentActivities(intent, 0).forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo.packageName
                val component = ComponentName(packageName, resolveInfo.activityInfo.name)
                // Installed package names are lowercased before the lookup, so only whitelist
                // entries written in lowercase can match.
                if (packageWhitelist.contains(packageName.lowercase(Locale.getDefault())))
                    initialIntents.add(component)
                else
                    excludeComponents.add(component)
            }

            // initialIntents only tells whether any whitelisted handler is installed; the chooser
            // itself shows all handlers except those in excludeComponents.
            if (initialIntents.isNotEmpty()) {
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponents.toTypedArray())
                context.startActivity(chooser)
            } else {
                // Thrown so that the catch below takes it, which makes "no match" end in the same
                // openUrl fallback as any other exception.
                throw ActivityNotFoundException("Whitelisted packages didn't match installed packages")
            }
        } catch (e: Exception) {
            openUrl(context, landingUrl)
        }
    }
}

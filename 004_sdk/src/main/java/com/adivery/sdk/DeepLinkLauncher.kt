/*
 * Opens an ad's landing URL and limits which installed apps may handle it to the packages listed
 * in the config. The constructor needs "landing_url", since getString throws when it is missing,
 * and it copies the optional "intent_packages" array. launch builds a chooser that hides every
 * other handler of the URL. It falls back to openUrl when there is no list, when the device is
 * older than Android N, when no listed package is installed, or when any step throws.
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

class DeepLinkLauncher(config: JSONObject) {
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
    fun launch(context: Context) {
        // EXTRA_EXCLUDE_COMPONENTS for choosers is honoured only from API 24 (N), so on older
        // devices filtering is skipped.
        if (packages.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            openUrl(context, this.landingUrl)
            return
        }

        try {
            val uri = Uri.parse(this.landingUrl)
            val viewIntent = Intent(Intent.ACTION_VIEW, uri)
            viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            val excludedComponents = ArrayList<ComponentName>()
            val includedComponents = LinkedList<ComponentName>()

            val chooserIntent = Intent.createChooser(viewIntent, null)
            chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            val resolveInfos = context.packageManager.queryIntentActivities(viewIntent, 0)
            for (ri in resolveInfos) {
                val component = ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
                // Only the installed package name is lowercased, and the config entries are
                // compared as stored. An entry such as "com.Example.App" would therefore never
                // match.
                if (this.packages.contains(ri.activityInfo.packageName.lowercase(Locale.getDefault()))) {
                    includedComponents.add(component)
                } else {
                    excludedComponents.add(component)
                }
            }

            // The chooser keeps the view intent and hides every handler that is not
            // listed.
            if (includedComponents.isNotEmpty()) {
                chooserIntent.putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    excludedComponents.toTypedArray()
                )
                context.startActivity(chooserIntent)
            } else {
                // This throw is caught just below, which turns a whitelist with no installed match
                // into the plain openUrl fallback.
                throw ActivityNotFoundException("Whitelisted packages didn't match installed packages")
            }
        } catch (e: Exception) {
            // Any failure, including startActivity finding no activity, falls back to opening the
            // URL without filtering.
            openUrl(context, this.landingUrl)
        }
    }

}

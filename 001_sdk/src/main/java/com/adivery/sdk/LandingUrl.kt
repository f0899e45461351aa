/*
 * Holds an ad's landing URL and an optional list of allowed app packages. It opens the URL either
 * directly or through a chooser limited to those packages, and any failure on the limited path
 * falls back to the plain openUrl call.
 */
package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import java.util.LinkedList
import java.util.Locale
import org.json.JSONObject

class LandingUrl(config: JSONObject) {
    val landingUrl = config.getString("landing_url")
    val whitelistedPackages: MutableList<String> = LinkedList()

    init {
        // intent_packages is optional; when it is absent the list stays empty and openLandingUrl
        // takes the direct path, while a missing landing_url makes getString throw.
        val packages = config.optJSONArray("intent_packages")
        if (packages != null) {
            for (i in 0 until packages.length()) {
                whitelistedPackages.add(packages.getString(i))
            }
        }
    }

    fun openLandingUrl(context: Context) {
        // EXTRA_EXCLUDE_COMPONENTS only takes effect from API 24 (N), so older devices, and
        // configs without a whitelist, open the URL directly.
        if (whitelistedPackages.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            openUrl(context, landingUrl)
            return
        }

        try {
            val uri = Uri.parse(landingUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val blockedComponents: MutableList<ComponentName> = LinkedList()
            val allowedComponents: MutableList<ComponentName> = LinkedList()
            val chooser = Intent.createChooser(intent, null)
            chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            val packages: List<ResolveInfo> =
                context.packageManager.queryIntentActivities(intent, 0)
            for (info in packages) {
                val componentName =
                    ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                // Only the resolved package name is lowercased, so whitelist entries must already
                // be lowercase to match. For example, with whitelist ["com.a"] and handlers com.a
                // and com.b, com.b is excluded and the chooser shows only com.a.
                val packageName = info.activityInfo.packageName.lowercase(Locale.getDefault())
                if (whitelistedPackages.contains(packageName)) {
                    allowedComponents.add(componentName)
                } else {
                    blockedComponents.add(componentName)
                }
            }

            if (allowedComponents.isNotEmpty()) {
                chooser.putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    blockedComponents.toTypedArray<ComponentName>()
                )
                context.startActivity(chooser)
            } else {
                // Throwing here sends the no-match case into the catch below, so it also ends in
                // openUrl.
                throw ActivityNotFoundException("Whitelisted packages didn't match installed packages")
            }
        } catch (e: Exception) {
            openUrl(context, landingUrl)
        }
    }
}

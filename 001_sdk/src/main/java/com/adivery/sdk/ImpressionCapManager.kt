/*
 * Enforces per-placement impression frequency caps. Every recorded impression timestamp is kept in
 * a private SharedPreferences file and loaded once at construction. updateRules parses JSON cap
 * rules and prunes records older than a day. isAllowed then passes only if no rule's count is
 * reached within its time window. Until updateRules runs, every placement is allowed.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.StringTokenizer
import org.json.JSONArray
import org.json.JSONException

class ImpressionCapManager(context: Context) {

    /**
     * The "records" key holds the flat comma-separated list written by saveImpressions.
     */
    private val preferences: SharedPreferences
    /**
     * Null means no caps have been received yet.
     */
    private var rules: List<FrequencyRule>? = null
    /**
     * In-memory copy that is written back to preferences after every change.
     */
    private var impressions: MutableList<Impression>? = null

    init {
        preferences = context.getSharedPreferences(
                "com.adivery.sdk.impressions",
                Context.MODE_PRIVATE)

        loadImpressions()
    }

    /**
     * Replaces all previous rules, logs the raw JSON, then prunes and re-saves the impressions.
     */
    fun updateRules(rules: JSONArray) {
        this.rules = parseRules(rules)
        AdLogger.info(rules.toString())
        pruneImpressions()
    }

    private fun loadImpressions() {
        impressions = readImpressions()
    }

    internal fun now(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Null or empty ids are ignored. Otherwise the current time is appended and the whole list is
     * rewritten.
     */
    fun recordImpression(placementId: String?) {
        if (placementId == null || placementId.isEmpty())
            return
        val impression = newImpression(placementId)
        impressions!!.add(impression)
        saveImpressions()
    }

    /**
     * An empty rule list also allows, since all() on an empty list is true.
     */
    fun isAllowed(placementId: String): Boolean {
        if (rules == null)
            return true
        return rules!!.all { rule -> isUnderLimit(rule, placementId, impressions) }
    }

    /**
     * A JSONException drops only the entry that caused it. A missing placement_ids, window or
     * count, or a non-object entry, skips that rule while the rest are kept.
     */
    private fun parseRules(rules: JSONArray): List<FrequencyRule> {
        val results: MutableList<FrequencyRule> = ArrayList()
        var i = 0
        val length = rules.length()
        while (i < length) {
            try {
                val json = rules.getJSONObject(i)
                val rule = FrequencyRule()
                val placements = json.getJSONArray("placement_ids")
                var j = 0
                val plen = placements.length()
                while (j < plen) {
                    rule.placementIds.add(placements.getString(j))
                    j++
                }
                rule.window = json.getString("window")
                rule.count = json.getInt("count")
                results.add(rule)
            } catch (e: JSONException) {
                // malformed rules are skipped
            }
            i++
        }
        return results
    }

    // Stored as "placementId,timestamp," pairs
    private fun saveImpressions() {
        // The trailing comma is harmless because StringTokenizer skips empty tokens when reading.
        val data = StringBuilder()
        for (impression in impressions!!) {
            data.append(impression.placementId).append(",").append(impression.timestamp).append(",")
        }
        preferences.edit()
                .putString("records", data.toString())
                .apply()
    }

    /**
     * Keeps only impressions from the last 24 hours, which is the longest window unitToMillis
     * knows.
     */
    private fun pruneImpressions() {
        val discarded: MutableList<Impression> = ArrayList()
        for (impression in impressions!!) {
            if (!isRecent(impression)) {
                discarded.add(impression)
            }
        }
        impressions?.removeAll(discarded)
        saveImpressions()
    }

    private fun isRecent(impression: Impression): Boolean {
        // This is a strict comparison, so a record exactly one day old is discarded.
        return now() - unitToMillis("day") < impression.timestamp
    }

    /**
     * A rule passes when its window unit is unknown (0 ms), its count is 0, or it does not list
     * this placement. Otherwise impressions of all its placements share one cap. For example, a
     * rule for [a, b] with "hour" and count 3, and two a plus one b impressions this hour, counts
     * 3. Since 3 < 3 is false, a is blocked.
     */
    private fun isUnderLimit(rule: FrequencyRule, placementId: String, impressions: List<Impression>?): Boolean {

        val windowMillis = windowMillis(rule)
        if (windowMillis == 0L)
            return true
        if (rule.count == 0)
            return true

        if (!rule.placementIds.contains(placementId))
            return true

        val currentCount = countImpressions(rule.placementIds, impressions, windowMillis)
        return currentCount < rule.count
    }

    private fun countImpressions(placementIds: List<String>, impressions: List<Impression>?, timeDelta: Long): Int {
        var result = 0
        for (impression in impressions!!) {
            // The window boundary is inclusive, and now() is re-read for each impression.
            if (placementIds.contains(impression.placementId) && now() - timeDelta <= impression.timestamp) {
                result++
            }
        }
        return result
    }

    private fun windowMillis(rule: FrequencyRule): Long {
        // A count of 0 yields 0, which isUnderLimit treats as no limit.
        return if (rule.count == 0)
            0
        else unitToMillis(rule.window!!)
    }

    private fun unitToMillis(unit: String): Long {
        // Matching is case-insensitive. Any other unit maps to 0 ms, which disables the rule.
        return when (unit.lowercase(Locale.getDefault())) {
            "day" -> {
                24L * 60 * 60 * 1000
            }
            "hour" -> {
                60L * 60 * 1000
            }
            "minute" -> {
                60L * 1000
            }
            else -> {
                0
            }
        }
    }

    private fun readImpressions(): MutableList<Impression> {
        val result: MutableList<Impression> = ArrayList()
        // A missing key reads as empty, giving an empty list.
        val data = StringTokenizer(preferences.getString("records", ""), ",")

        while (data.hasMoreTokens()) {
            val placementId = data.nextToken()
            // A trailing id without a timestamp is dropped. A non-numeric timestamp makes toLong
            // throw NumberFormatException.
            if (data.hasMoreTokens()) {
                val timestamp = data.nextToken()
                val impression = Impression(placementId, timestamp.toLong())
                result.add(impression)
            }
        }
        return result
    }

    internal fun newImpression(placementId: String): Impression {
        return Impression(placementId, now())
    }

    /**
     * timestamp is epoch milliseconds from System.currentTimeMillis.
     */
    class Impression(val placementId: String, val timestamp: Long)

    /**
     * count is the most impressions allowed across all placementIds within one window.
     */
    class FrequencyRule {
        var placementIds: MutableList<String> = ArrayList()
        var window: String? = null
        var count = 0
    }
}

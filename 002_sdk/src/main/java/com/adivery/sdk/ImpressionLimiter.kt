/*
 * Enforces frequency caps on ad placements by recording a timestamp for each impression,
 * persisting the list in private `SharedPreferences`, and checking it against rules parsed from a
 * JSON array. The constructor loads the stored impressions. `updateRules` replaces the rules and
 * drops impressions older than a day. `isAllowed` requires every rule to pass. Until `updateRules`
 * is called, every placement is allowed.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import java.util.ArrayList
import java.util.Locale
import java.util.StringTokenizer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ImpressionLimiter(context: Context) {
  class Impression(val placementId: String, val timestamp: Long)
  /**
   * A rule caps the combined impressions of all its `placementIds` within one window of "hour",
   * "day" or "minute"; any other window makes the rule inert.
   */
  class FrequencyRule {
    var placementIds: MutableList<String> = ArrayList()
    var window: String? = null
    var count = 0
  }

  private val prefs: SharedPreferences = context.getSharedPreferences("com.adivery.sdk.impressions", Context.MODE_PRIVATE)

  /**
   * Set in `init`, which is what the `!!` uses below rely on.
   */
  private var impressions: MutableList<Impression>? = null

  private var rules: List<FrequencyRule>? = null

  init {
    reloadImpressions()
  }

  /**
   * Rules are replaced wholesale; entries that fail to parse are dropped.
   */
  fun updateRules(rules: JSONArray) {
    this.rules = parseRules(rules)
    AdiveryLogger.logInfo(rules.toString())
    pruneImpressions()
  }

  private fun reloadImpressions() {
    impressions = readImpressions()
  }

  private fun now(): Long {
    return System.currentTimeMillis()
  }

  fun recordImpression(placementId: String?) {
    if (placementId == null || placementId.isEmpty()) return
    val impression = createImpression(placementId)
    // Each recording rewrites the whole stored list; `apply` writes it asynchronously.
    impressions!!.add(impression)
    saveImpressions()
  }

  fun isAllowed(placementId: String): Boolean {
    // Both a null and an empty rule list allow everything.
    if (rules == null) return true
    for (rule in rules!!) {
      if (!passesRule(rule, placementId, impressions)) return false
    }
    return true
  }

  private fun parseRules(rules: JSONArray): List<FrequencyRule> {
    val result: MutableList<FrequencyRule> = ArrayList()
    val size = rules.length()
    for (i in 0 until size) {
      try {
        val json: JSONObject = rules.getJSONObject(i)
        val rule = FrequencyRule()
        val placementIds = json.getJSONArray("placement_ids")
        val idCount = placementIds.length()
        for (j in 0 until idCount) {
          rule.placementIds.add(placementIds.getString(j))
        }
        rule.window = json.getString("window")
        rule.count = json.getInt("count")
        result.add(rule)
      } catch (ignored: JSONException) {
      }
    }
    return result
  }

  // Stored as "placementId,timestamp," pairs.
  private fun saveImpressions() {
    // For example, (p1, 1000) and (p2, 2000) are stored as "p1,1000,p2,2000,".
    val sb = StringBuilder()
    for (impression in impressions!!) {
      sb.append(impression.placementId).append(",").append(impression.timestamp).append(",")
    }
    val s = sb.toString()
    prefs.edit().putString("records", s).apply()
  }

  fun pruneImpressions() {
    val list: MutableList<Impression> = ArrayList()
    for (impression in impressions!!) {
      // The prune horizon is a fixed day, the longest window `unitToMillis` knows, so removed
      // impressions could not count toward any rule.
      if (!isRecent(impression)) list.add(impression)
    }
    impressions?.removeAll(list)
    saveImpressions()
  }

  private fun isRecent(impression: Impression): Boolean {
    return now() - unitToMillis("day") < impression.timestamp
  }

  private fun getRuleWindowMillis(rule: FrequencyRule): Long {
    // A zero count skips the window lookup, so `window` may be null for such rules.
    return if (rule.count == 0) 0 else unitToMillis(rule.window!!)
  }

  private fun passesRule(rule: FrequencyRule, placementId: String, impressions: List<Impression>?): Boolean {
    val windowMillis = getRuleWindowMillis(rule)
    if (windowMillis == 0L) return true
    val maxCount = rule.count
    if (maxCount == 0) return true
    if (!rule.placementIds.contains(placementId)) return true
    // Example: a rule with ids [a, b], window "hour" and count 3, with two impressions of a and
    // one of b in the last hour, counts 3. Since 3 is not below 3, `isAllowed("a")` is false,
    // while `isAllowed("c")` is true because c is not listed.
    return countImpressions(rule.placementIds, impressions, windowMillis) < maxCount
  }

  private fun countImpressions(placementIds: List<String>, impressions: List<Impression>?, timeDelta: Long): Int {
    var count = 0
    for (impression in impressions!!) {
      // Inclusive boundary: an impression exactly `timeDelta` old still counts.
      if (placementIds.contains(impression.placementId) && now() - timeDelta <= impression.timestamp) count++
    }
    return count
  }

  private fun unitToMillis(unit: String): Long {
    // Matching ignores case, so "Hour" works; unknown units give 0.
    return when (unit.lowercase(Locale.getDefault())) {
      "hour" -> DateUtils.HOUR_IN_MILLIS
      "day" -> DateUtils.DAY_IN_MILLIS
      "minute" -> DateUtils.MINUTE_IN_MILLIS
      else -> 0
    }
  }

  private fun readImpressions(): MutableList<Impression> {
    val result = mutableListOf<Impression>()
    val tokens = StringTokenizer(prefs.getString("records", ""), ",")
    while (tokens.hasMoreTokens()) {
      val placementId = tokens.nextToken()
      // An id without a following timestamp is dropped. A non-numeric timestamp throws
      // `NumberFormatException`, which propagates out of the constructor.
      if (tokens.hasMoreTokens()) {
        val timestamp = tokens.nextToken().toLong()
        result.add(Impression(placementId, timestamp))
      }
    }
    return result
  }

  private fun createImpression(placementId: String): Impression {
    return Impression(placementId, now())
  }
}

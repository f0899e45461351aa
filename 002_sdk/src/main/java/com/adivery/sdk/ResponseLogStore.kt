/*
 * Keeps a capped SQLite log of ad responses and uploads it in batches. Construction opens a
 * writable database through ResponseLogDbHelper. insertLog evicts one row once the table reaches
 * the cap, and updateLog fills in fields later by row id. uploadLogs posts up to 100 rows that
 * already have a response status as JSON to the analytics URL, and it deletes those rows only
 * after a 200 reply. After close, the database calls need open() to run again first.
 */
package com.adivery.sdk

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

class ResponseLogStore(val context: Context) {
    /**
     * Checked before each insert. At 5000 rows one row is deleted and then one is added, so the
     * count stays at 5000.
     */
    private val maxEntries = 5000
    val columnNames = arrayOf(
        "id",
        "created",
        "placement",
        "placement_type",
        "url",
        "res_status",
        "res_time",
        "show_time",
        "has_shown"
    )
    lateinit var database: SQLiteDatabase
    var isOpen = false
    lateinit var dbHelper: ResponseLogDbHelper

    init {
        open()
    }

    fun open(): ResponseLogStore {
        dbHelper = ResponseLogDbHelper(context)
        database = this.dbHelper.writableDatabase
        isOpen = true
        return this
    }

    fun close() {
        dbHelper.close()
        isOpen = false
    }

    fun insertLog(
        created: String,
        url: String,
        placement: String? = null,
        placementType: String? = null,
        resStatus: String? = null,
        resTime: String? = null,
        showTime: String? = null,
        hasShown: Boolean? = false
    ): Long {
        // Drop one entry when the table is full
        if (count() >= maxEntries) {
            // There is no ORDER BY, so SQLite decides which row comes first and is evicted.
            val cursor =
                database.rawQuery("SELECT id from RESPONSE_LOGS LIMIT 1", null)
            if (null != cursor && cursor.moveToFirst()) {
                val id = cursor.getLong(0)
                deleteLog(id)
            }
            cursor?.close()
        }
        val values = ContentValues()
        values.put("created", created)
        values.put("placement", placement)
        values.put("placement_type", placementType)
        values.put("url", url)
        values.put("res_status", resStatus)
        values.put("res_time", resTime)
        values.put("show_time", showTime)
        // ContentValues stores the Boolean as 1 or 0 in the INTEGER column, and null as NULL.
        values.put("has_shown", hasShown)
        return database.insert("RESPONSE_LOGS", null, values)
    }

    fun updateLog(
        id: Long,
        url: String? = null,
        placementType: String? = null,
        placement: String? = null,
        resStatus: String? = null,
        resTime: String? = null,
        hasShown: Boolean? = false,
        showTime: String? = null
    ): Int {

        val values = ContentValues()

        ContentValuesHelper.put(values, "placement", placement)
        ContentValuesHelper.put(values, "placement_type", placementType)
        ContentValuesHelper.put(values, "url", url)
        ContentValuesHelper.put(values, "res_status", resStatus)
        ContentValuesHelper.put(values, "res_time", resTime)
        ContentValuesHelper.put(values, "show_time", showTime)
        ContentValuesHelper.put(values, "has_shown", hasShown)

        // The id is a Long, so the clause matches exactly that row. The return value is the number
        // of rows changed, which is 0 for an unknown id.
        return database.update(
            "RESPONSE_LOGS", values, "id = $id", null
        )
    }

    fun uploadLogs() {
        if (count() > 0) {
            // created is compared with this value by subtraction, so it must hold epoch
            // milliseconds as text. For example, created "1000" with an upload time of 7000 gives
            // 6000 > 5000, so that row is selected; SQLite converts the text to a number for the
            // arithmetic.
            val uploadTime: Long = System.currentTimeMillis();
            val db = dbHelper.readableDatabase
            // Entries older than five seconds that already have a response status
            val cursor: Cursor? = db?.rawQuery(
                "SELECT * from RESPONSE_LOGS WHERE ? - created > 5000 and res_status is not null LIMIT 100",
                arrayOf(uploadTime.toString())
            )
            var jsonArray = JSONArray()
            if (null != cursor && cursor.moveToFirst()) {
                var count = 0
                do {
                    count++
                    val logEntry = JSONObject().apply {
                        put("id", cursor.getString(0))
                        put("created", cursor.getString(1))
                        put("placement", cursor.getString(2))
                        put("placement_type", cursor.getString(3))
                        put("url", cursor.getString(4))
                        put("res_status", cursor.getString(5))
                        put("res_time", cursor.getString(6))
                        put("show_time", cursor.getString(7))
                        // Every value is read as a string, including id and has_shown, so the JSON
                        // holds text for them.
                        put("has_shown", cursor.getString(8))
                    }
                    jsonArray.put(logEntry)
                    // Matches the LIMIT 100 in the query, so one request never carries more than
                    // 100 rows.
                    if (count >= 100) {
                        break
                    }
                } while (cursor.moveToNext())
            }
            var finalJSONObject = JSONObject().apply {
                put("items", jsonArray)
            }
            if (null != cursor) {
                cursor.close()
            }
            val request = JsonPostRequest(
                AdRequestUrls.getRequestAnalyticsUrl(),
                finalJSONObject
            )
            // Any status other than 200 leaves the rows in place, so the next call sends them
            // again.
            val status = request.get().statusCode

            if (status == 200) {
                for (i in 0 until jsonArray.length()) {
                    // id was put in as a string by getString, so it is cast and parsed back into
                    // the Long that deleteLog needs.
                    val idValue = jsonArray.getJSONObject(i).get("id") as String
                    deleteLog(idValue.toLong())
                }
            }
        }
    }

    fun count(): Long {
        // Opens the readable database each time and counts all rows in the table.
        return DatabaseUtils.queryNumEntries(dbHelper.readableDatabase, "RESPONSE_LOGS")
    }

    fun deleteLog(id: Long) {
        database.delete(
            "RESPONSE_LOGS",
            "id=" + id,
            null
        )
    }

}

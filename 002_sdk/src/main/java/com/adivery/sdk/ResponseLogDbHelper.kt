/*
 * Creates and versions the SQLite database behind ResponseLogStore. onCreate builds the single
 * RESPONSE_LOGS table, and onUpgrade handles any version change by dropping the table and
 * recreating it, which discards every stored log.
 */
package com.adivery.sdk

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ResponseLogDbHelper(context: Context?) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // uploadLogs reads rows by column position, so this column order (id first, has_shown
        // last) must match those indexes.
        db.execSQL("create table RESPONSE_LOGS(id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, placement TEXT NOT NULL, placement_type TEXT NOT NULL, url TEXT NOT NULL, res_status TEXT, res_time TEXT, show_time TEXT, has_shown INTEGER );")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS RESPONSE_LOGS")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_NAME = "ADIVERY_RESPONSE_LOGS.DB"
        private const val DATABASE_VERSION = 1
    }
}

/*
 * Opens the SQLite database ADIVERY_RESPONSE_LOGS.DB at schema version 1, holding one
 * RESPONSE_LOGS table with placement, URL, response status, timing and shown fields.
 */
package com.adivery.sdk

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ResponseLogDatabase(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL("create table RESPONSE_LOGS"
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, placement TEXT NOT NULL, placement_type TEXT NOT NULL, url TEXT NOT NULL, res_status TEXT, res_time TEXT, show_time TEXT, has_shown INTEGER );")
    }

    /**
     * Any version change drops the table with all its rows, then recreates it empty.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS RESPONSE_LOGS")
        onCreate(sqLiteDatabase)
    }

    companion object {
        const val DATABASE_NAME = "ADIVERY_RESPONSE_LOGS.DB"
    }
}

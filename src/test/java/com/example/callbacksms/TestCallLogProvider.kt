/*
 * Serves a fake call log to tests. install registers the provider under the call-log authority,
 * and addCall writes a row through the content resolver. query passes the caller's projection,
 * selection and sort order straight to the table.
 */
package com.example.callbacksms

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric

/**
 * The host's call log for tests: an in-memory SQLite table behind CallLog.AUTHORITY, so the
 * reader's selection and sort run for real.
 */
class TestCallLogProvider : ContentProvider() {
    /**
     * The column names match the CallLog.Calls constants that addCall uses, so the reader's
     * queries resolve; each provider instance starts empty.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calls (number TEXT, date INTEGER, duration INTEGER, type INTEGER)")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * Returns the given uri, not one naming the new row.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        db.insert("calls", null, values)
        return uri
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Deletes and updates are ignored and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * Call this in each test's setup before adding calls.
         */
        fun install() {
            Robolectric.setupContentProvider(TestCallLogProvider::class.java, CallLog.AUTHORITY)
        }

        /**
         * The defaults describe a 30-second incoming call, the kind the reader tests treat as
         * qualifying.
         */
        fun addCall(context: Context, number: String, date: Long, duration: Long = 30, type: Int = CallLog.Calls.INCOMING_TYPE) {
            context.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.DATE, date)
                put(CallLog.Calls.DURATION, duration)
                put(CallLog.Calls.TYPE, type)
            })
        }
    }
}

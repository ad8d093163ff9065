/*
 * Picks the number of the latest answered call, preferring the call log and falling back to a
 * number the caller supplies. The log is queried only when READ_CALL_LOG is granted. Both sources
 * pass through cleanNumber, and null comes back only when neither gives a well-formed SMS address.
 */
package com.example.callbacksms.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.telephony.PhoneNumberUtils
import androidx.core.content.ContextCompat

object CallLogReader {
    fun latestCompletedCall(context: Context, fallbackNumber: String?): RecentCall? {
        val canRead = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CALL_LOG
        ) == PackageManager.PERMISSION_GRANTED

        if (canRead) {
            // Only answered incoming or outgoing calls from the last five minutes.
            val since = System.currentTimeMillis() - 5 * 60_000L
            val projection = arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
            )
            // DURATION > 0 drops calls that never connected, and the TYPE pair drops missed,
            // rejected and every other call type.
            val selection = "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DURATION} > ? AND (${CallLog.Calls.TYPE} = ? OR ${CallLog.Calls.TYPE} = ?)"
            val args = arrayOf(
                since.toString(),
                "0",
                CallLog.Calls.INCOMING_TYPE.toString(),
                CallLog.Calls.OUTGOING_TYPE.toString()
            )
            // Appending LIMIT 1 to the sort order makes the provider return at most the newest
            // matching row.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                args,
                "${CallLog.Calls.DATE} DESC LIMIT 1"
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val number = cleanNumber(cursor.getString(0))
                    val date = cursor.getLong(1)
                    val duration = cursor.getLong(2)
                    val type = cursor.getInt(3)
                    // If cleanNumber rejects the row's number, control falls through to the
                    // fallback below, as it does when permission is denied or no row matches.
                    if (number != null) return RecentCall(number, date, duration, type)
                }
            }
        }

        // Without a usable call log entry, fall back to the number passed in.
        cleanNumber(fallbackNumber)?.let { number ->
            return RecentCall(
                number = number,
                dateMillis = System.currentTimeMillis(),
                durationSeconds = 1L,
                type = CallLog.Calls.INCOMING_TYPE
            )
        }
        return null
    }

    /**
     * Rejects blank input and withheld-caller markers, matched case-insensitively, then
     * normalizes: " 010-1234-5678 " becomes "01012345678", which is kept only if it is a
     * well-formed SMS address.
     */
    private fun cleanNumber(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        if (trimmed.lowercase() in setOf("restricted", "private", "unknown", "-1")) return null
        val normalized = PhoneNumberUtils.normalizeNumber(trimmed)
        return normalized.takeIf { it.isNotBlank() && PhoneNumberUtils.isWellFormedSmsAddress(it) }
    }
}

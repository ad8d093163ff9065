/*
 * Decides whether a finished call gets an automatic text and sends it. On each call-ended signal
 * it runs on the IO dispatcher, drops idle events that repeat within a short window, waits for the
 * call log, then reads the latest completed call and continues only if it is newer than the last
 * one handled. It then checks for non-blank text and a non-blocked policy, asks the server for the
 * license and stores the answer, and applies the once-per-day rule against the sent-message table
 * before sending. A successful send is recorded in that table; any exception ends the attempt with
 * a log warning.
 */
package com.example.callbacksms.sms

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.example.callbacksms.SendPolicy
import com.example.callbacksms.call.CallLogReader
import com.example.callbacksms.data.AppDatabase
import com.example.callbacksms.data.SentMessageEntity
import com.example.callbacksms.net.LicenseApi
import com.example.callbacksms.prefs.AppPrefs
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CallbackSendCoordinator(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = AppPrefs(appContext)
    private val dao = AppDatabase.getInstance(appContext).sentMessageDao()
    private val api = LicenseApi()

    suspend fun handleCallEnded(source: String) {
        withContext(Dispatchers.IO) {
            try {
                // Ignore idle events that arrive in quick succession
                val now = System.currentTimeMillis()
                // Example: events at 10,000 ms and 12,500 ms differ by 2,500, under 4,000, so the
                // second is dropped.
                if (now - prefs.lastHandledIdleEventAtMillis < DUPLICATE_EVENT_WINDOW_MS) return@withContext
                // Stored before the delay, so a second event arriving while this one waits is
                // already filtered.
                prefs.lastHandledIdleEventAtMillis = now

                // Give the call log time to record the finished call
                delay(CALL_LOG_SETTLE_DELAY_MS)
                val call = CallLogReader.latestCompletedCall(appContext, prefs.lastKnownCallNumber) ?: return@withContext
                if (call.dateMillis <= prefs.lastProcessedCallDateMillis) return@withContext
                // Marked as processed before the remaining checks, so a call skipped or failed
                // below is not retried by a later event.
                prefs.lastProcessedCallDateMillis = call.dateMillis

                val text = prefs.callbackText.trim()
                if (text.isBlank()) return@withContext
                if (prefs.sendPolicy == SendPolicy.BLOCKED) return@withContext

                val deviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
                // A null ID makes !! throw, and that exception, like any from the license call,
                // lands in the catch below.
                val license = api.checkLicense(deviceId!!)
                // Saved even when not approved, so stored license state follows the server's
                // latest answer.
                prefs.saveLicense(license)
                if (!license.isApproved) return@withContext

                // ISO-8601 local date string, the same format stored as sentDate and queried by
                // countSentToday.
                val today = LocalDate.now().toString()
                // Only ONCE_PER_DAY consults history; other non-blocked policies text every new
                // call.
                if (prefs.sendPolicy == SendPolicy.ONCE_PER_DAY && dao.countSentToday(call.number, today) > 0) {
                    return@withContext
                }

                val sent = SmsSender.sendText(appContext, call.number, text)
                // Success here means the message was handed to SmsManager, not that it was
                // delivered.
                if (sent) {
                    dao.insert(
                        SentMessageEntity(
                            phoneNumber = call.number,
                            sentDate = today,
                            sentAtMillis = System.currentTimeMillis(),
                            callDateMillis = call.dateMillis
                        )
                    )
                }
            } catch (error: Exception) {
                // The source string identifies which trigger produced the skipped attempt.
                Log.w(TAG, "Callback send skipped from $source: ${error.message}", error)
            }
        }
    }

    companion object {
        private const val TAG = "CallbackSendCoordinator"
        private const val CALL_LOG_SETTLE_DELAY_MS = 1800L
        private const val DUPLICATE_EVENT_WINDOW_MS = 4000L
    }
}

/*
 * Sends a text message after checking the SEND_SMS permission and that the device has messaging
 * support, returning false when either is missing or when sending throws. It picks the SmsManager
 * by API level and splits long text into parts. Sent and delivery intents are null, so true only
 * means the message was submitted.
 */
package com.example.callbacksms.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

object SmsSender {
    fun sendText(context: Context, destination: String, text: String): Boolean {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        if (!granted) return false
        val messagingAvailable = context.packageManager.hasSystemFeature(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) PackageManager.FEATURE_TELEPHONY_MESSAGING else PackageManager.FEATURE_TELEPHONY
        )
        if (!messagingAvailable) return false

        return try {
            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A null service makes !! throw, which the catch turns into false.
                context.getSystemService(SmsManager::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            // divideMessage splits the text by single-message size limits; one part means a plain
            // send is enough.
            val parts = smsManager.divideMessage(text)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(destination, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(destination, null, text, null, null)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}

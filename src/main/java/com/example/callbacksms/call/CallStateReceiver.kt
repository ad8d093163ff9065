/*
 * Turns phone-state broadcasts into a callback send. Each broadcast records the latest incoming
 * number, and OFFHOOK sets a flag in AppPrefs, since both must outlast a single onReceive. The
 * IDLE that follows clears the flag and runs CallbackSendCoordinator on an IO coroutine.
 */
package com.example.callbacksms.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.example.callbacksms.prefs.AppPrefs
import com.example.callbacksms.sms.CallbackSendCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Follows PHONE_STATE: an answered call (OFFHOOK) that then ends (IDLE) runs the callback send.
 * IDLE without OFFHOOK is a missed or rejected call and does nothing.
 */
class CallStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val prefs = AppPrefs(context)
        // Stored in any state whenever the extra holds a non-blank number; otherwise the previous
        // number is kept.
        @Suppress("DEPRECATION")
        intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            ?.takeIf { it.isNotBlank() }
            ?.let { prefs.lastKnownCallNumber = it }

        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_OFFHOOK -> prefs.lastCallWasOffhook = true
            TelephonyManager.EXTRA_STATE_IDLE -> if (prefs.lastCallWasOffhook) {
                // Cleared first, so a repeated IDLE does not start a second send.
                prefs.lastCallWasOffhook = false
                // goAsync keeps the broadcast open past onReceive, and the finally block closes it
                // even if the send throws.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        CallbackSendCoordinator(context).handleCallEnded("phone_state")
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}

/*
 * Typed access to one private SharedPreferences file holding the callback message, payment and
 * license state, and call-tracking markers. Each getter reads the file on every access and falls
 * back to a fixed default, and each setter writes one key through apply(), which updates memory at
 * once and persists in the background. saveLicense writes the three license-related keys in a
 * single edit. The call-tracking values are read and written by the send coordinator to decide
 * whether a finished call is new and whether an idle event is a duplicate.
 */
package com.example.callbacksms.prefs

import android.content.Context
import com.example.callbacksms.SendPolicy
import com.example.callbacksms.net.LicenseResponse

class AppPrefs(context: Context) {
    /**
     * The application context keeps this object from holding on to an Activity; MODE_PRIVATE
     * limits the file to this app.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var callbackText: String
        get() = prefs.getString(KEY_CALLBACK_TEXT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CALLBACK_TEXT, value).apply()

    var imageUri: String?
        get() = prefs.getString(KEY_IMAGE_URI, null)
        set(value) = prefs.edit().putString(KEY_IMAGE_URI, value).apply()

    var depositorName: String
        get() = prefs.getString(KEY_DEPOSITOR_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEPOSITOR_NAME, value).apply()

    var paymentAccountText: String
        get() = prefs.getString(KEY_PAYMENT_ACCOUNT_TEXT, "계좌정보를 불러오는 중입니다.") ?: "계좌정보를 불러오는 중입니다."
        set(value) = prefs.edit().putString(KEY_PAYMENT_ACCOUNT_TEXT, value).apply()

    var selectedPlanMonths: Int
        get() = prefs.getInt(KEY_SELECTED_PLAN_MONTHS, 1)
        set(value) = prefs.edit().putInt(KEY_SELECTED_PLAN_MONTHS, value).apply()

    var sendPolicy: SendPolicy
        get() = SendPolicy.from(prefs.getString(KEY_SEND_POLICY, null))
        set(value) = prefs.edit().putString(KEY_SEND_POLICY, value.value).apply()

    var licenseStatus: String
        get() = prefs.getString(KEY_LICENSE_STATUS, "UNKNOWN") ?: "UNKNOWN"
        set(value) = prefs.edit().putString(KEY_LICENSE_STATUS, value).apply()

    var licenseExpiresAt: String?
        get() = prefs.getString(KEY_LICENSE_EXPIRES_AT, null)
        set(value) = prefs.edit().putString(KEY_LICENSE_EXPIRES_AT, value).apply()

    var showPaymentForm: Boolean
        get() = prefs.getBoolean(KEY_SHOW_PAYMENT_FORM, true)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_PAYMENT_FORM, value).apply()

    var lastExpiryReminderDate: String?
        get() = prefs.getString(KEY_LAST_EXPIRY_REMINDER_DATE, null)
        set(value) = prefs.edit().putString(KEY_LAST_EXPIRY_REMINDER_DATE, value).apply()

    var lastCallWasOffhook: Boolean
        get() = prefs.getBoolean(KEY_LAST_CALL_WAS_OFFHOOK, false)
        set(value) = prefs.edit().putBoolean(KEY_LAST_CALL_WAS_OFFHOOK, value).apply()

    var lastKnownCallNumber: String?
        get() = prefs.getString(KEY_LAST_KNOWN_CALL_NUMBER, null)
        set(value) = prefs.edit().putString(KEY_LAST_KNOWN_CALL_NUMBER, value).apply()

    var lastProcessedCallDateMillis: Long
        get() = prefs.getLong(KEY_LAST_PROCESSED_CALL_DATE, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_PROCESSED_CALL_DATE, value).apply()

    var lastHandledIdleEventAtMillis: Long
        get() = prefs.getLong(KEY_LAST_HANDLED_IDLE_EVENT_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_HANDLED_IDLE_EVENT_AT, value).apply()

    fun saveLicense(response: LicenseResponse) {
        // One editor and one apply() store status, expiry and form flag together, so readers do
        // not see a mix of old and new license values.
        prefs.edit()
            .putString(KEY_LICENSE_STATUS, response.status)
            .putString(KEY_LICENSE_EXPIRES_AT, response.expiresAt)
            .putBoolean(KEY_SHOW_PAYMENT_FORM, response.showPaymentForm)
            .apply()
    }

    /**
     * These key strings are the stored names; renaming one makes earlier saved values unreadable
     * and the getter returns its default.
     */
    companion object {
        private const val PREFS_NAME = "callback_sms_settings"
        private const val KEY_CALLBACK_TEXT = "callback_text"
        private const val KEY_IMAGE_URI = "image_uri"
        private const val KEY_DEPOSITOR_NAME = "depositor_name"
        private const val KEY_PAYMENT_ACCOUNT_TEXT = "payment_account_text"
        private const val KEY_SELECTED_PLAN_MONTHS = "selected_plan_months"
        private const val KEY_SEND_POLICY = "send_policy"
        private const val KEY_LICENSE_STATUS = "license_status"
        private const val KEY_LICENSE_EXPIRES_AT = "license_expires_at"
        private const val KEY_SHOW_PAYMENT_FORM = "show_payment_form"
        private const val KEY_LAST_EXPIRY_REMINDER_DATE = "last_expiry_reminder_date"
        private const val KEY_LAST_CALL_WAS_OFFHOOK = "last_call_was_offhook"
        private const val KEY_LAST_KNOWN_CALL_NUMBER = "last_known_call_number"
        private const val KEY_LAST_PROCESSED_CALL_DATE = "last_processed_call_date"
        private const val KEY_LAST_HANDLED_IDLE_EVENT_AT = "last_handled_idle_event_at"
    }
}

/*
 * Edits the callback text and send policy kept in AppPrefs, shows the licence state from the
 * server and posts payment requests. onCreate asks for permissions, builds both radio groups
 * through fill and wires the save and request buttons. It then launches checkLicense and
 * loadPaymentInfo side by side on a main-thread scope that onDestroy cancels, and views are
 * touched only from that scope between suspending LicenseApi calls. The plan group writes the
 * checked plan's months to prefs as they change, and the request button reads them back from
 * there.
 */
package com.example.callbacksms

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.example.callbacksms.net.LicenseApi
import com.example.callbacksms.prefs.AppPrefs
import java.time.LocalDate
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Sets the callback text and send policy, shows the licence and lets the user request a payment.
 */
class MainActivity : Activity() {
    /**
     * MainScope runs on the main dispatcher, so code after each suspending api call may update
     * views directly.
     */
    private val scope = MainScope()
    private val api = LicenseApi()
    private lateinit var prefs: AppPrefs

    private val deviceId: String
        get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The request is asynchronous, so onCreate carries on without waiting for the user's
        // answer.
        requestPermissions(
            arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS),
            REQUEST_PERMISSIONS
        )
        prefs = AppPrefs(this)

        val callbackText = view<EditText>(R.id.callback_text)
        val policyGroup = view<RadioGroup>(R.id.policy_group)
        val policyLabels = resources.getStringArray(R.array.send_policy_labels)
        callbackText.setText(prefs.callbackText)
        // A policy's button id is its ordinal + 1, a plan's is its months.
        policyGroup.fill(SendPolicy.entries.map { it.ordinal + 1 to policyLabels[it.ordinal] }, prefs.sendPolicy.ordinal + 1)
        view<Button>(R.id.save_button).setOnClickListener {
            prefs.callbackText = callbackText.text.toString()
            // fill checked the saved policy, and radio buttons in a group cannot be unchecked by
            // tapping, so some id from 1 to 3 is checked here; for example, id 2 minus 1 gives
            // index 1, ONCE_PER_DAY.
            prefs.sendPolicy = SendPolicy.entries[policyGroup.checkedRadioButtonId - 1]
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        }

        // Shows the cached account text at once; loadPaymentInfo replaces it when the server
        // answers.
        view<TextView>(R.id.account_text).text = prefs.paymentAccountText
        // Button ids are plan months, so the checked id is stored as the chosen plan's length.
        view<RadioGroup>(R.id.plan_group).setOnCheckedChangeListener { _, months -> prefs.selectedPlanMonths = months }
        val depositorName = view<EditText>(R.id.depositor_name)
        depositorName.setText(prefs.depositorName)
        view<Button>(R.id.request_button).setOnClickListener {
            prefs.depositorName = depositorName.text.toString()
            scope.launch {
                // Plan months come from prefs, which the plan group's listener keeps current, not
                // from the group itself.
                val reply = api.requestPayment(deviceId, prefs.depositorName, prefs.selectedPlanMonths)
                view<TextView>(R.id.payment_message).text = reply.message
                // Checking again afterwards shows a payment that is now pending without reopening
                // the screen.
                checkLicense()
            }
        }

        // These are two separate coroutines, so neither waits for the other and they may finish in
        // either order.
        scope.launch { checkLicense() }
        scope.launch { loadPaymentInfo() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun checkLicense() {
        val license = api.checkLicense(deviceId)
        prefs.saveLicense(license)
        // listOfNotNull drops the expiry line when expiresAt is null and the pending line when no
        // payment is pending; for example, APPROVED, 2027-01-01, a pending 3-month 27000 payment
        // and a message give four lines.
        view<TextView>(R.id.license_text).text = listOfNotNull(
            getString(R.string.license_status, license.status),
            license.expiresAt?.let { getString(R.string.license_expires, it) },
            if (license.isPaymentPending) getString(R.string.payment_pending, license.planMonths, license.paymentAmount) else null,
            license.message
        ).joinToString("\n")
        // Read back from prefs, so visibility follows what saveLicense stored.
        view<View>(R.id.payment_form).visibility = if (prefs.showPaymentForm) View.VISIBLE else View.GONE

        // Reminds of a coming expiry at most once a day.
        val today = LocalDate.now().toString()
        val days = license.daysUntilExpiry
        // The date is written before the toast, so a second check the same day, such as after a
        // payment request, finds it and stays quiet; the range 0..7 includes an expiry today.
        if (days in 0..7 && prefs.lastExpiryReminderDate != today) {
            prefs.lastExpiryReminderDate = today
            Toast.makeText(this, getString(R.string.expiry_reminder, days), Toast.LENGTH_LONG).show()
        }
    }

    private suspend fun loadPaymentInfo() {
        val info = api.getPaymentInfo()
        // On a failed reply the cached account text stays.
        if (info.ok) prefs.paymentAccountText = info.paymentAccountText
        view<TextView>(R.id.account_text).text = prefs.paymentAccountText
        view<RadioGroup>(R.id.plan_group).fill(info.plans.map { it.months to it.label }, prefs.selectedPlanMonths)
    }

    /**
     * Rebuilds from scratch, so calling it again leaves only the new choices.
     */
    private fun RadioGroup.fill(choices: List<Pair<Int, String>>, checkedId: Int) {
        removeAllViews()
        for ((id, label) in choices) addView(RadioButton(context).also { it.id = id; it.text = label })
        check(checkedId)
    }

    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    companion object {
        private const val REQUEST_PERMISSIONS = 1
    }
}

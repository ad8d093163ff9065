/*
 * Runs CallStateReceiver end to end under Robolectric. Broadcasts go through the real receiver,
 * and CallbackSendCoordinator reads the fake call log, asks a MockWebServer for the licence and
 * sends through a shadowed SmsManager. The Room database is then queried for what was recorded.
 * answeredCall stages one call as a log row plus OFFHOOK and IDLE broadcasts, then blocks until
 * the receiver's async work finishes, so the assertions after it see the completed send.
 */
package com.example.callbacksms.call

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.example.callbacksms.SendPolicy
import com.example.callbacksms.TestCallLogProvider
import com.example.callbacksms.data.AppDatabase
import com.example.callbacksms.prefs.AppPrefs
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallStateReceiverTest.DeviceSmsManager::class])
class CallStateReceiverTest {
    /** Stands in for the device's SMS service, which Robolectric at SDK 35 lacks. */
    @Implements(SmsManager::class)
    class DeviceSmsManager : ShadowSmsManager() {
        /**
         * Returns the whole text as one part.
         */
        @Implementation
        protected fun divideMessage(text: String): ArrayList<String> = arrayListOf(text)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val server = MockWebServer()
    private var licenseReply = """{"ok":true,"status":"APPROVED","show_payment_form":false}"""
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Every path gets the same licence reply, which a test may change before its call.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(licenseReply)
        }
        System.setProperty("callbacksms.server", server.url("/").toString())
        // Grants the call-log and SMS permissions and reports the telephony-messaging feature as
        // present, as the send tests need.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        TestCallLogProvider.install()
        // A non-blank text, since a blank one sends nothing.
        prefs.callbackText = "곧 연락"
    }

    @After
    fun tearDown() {
        System.clearProperty("callbacksms.server")
        server.shutdown()
    }

    private fun phoneState(state: String, number: String? = null): BroadcastReceiver {
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        // Idling the main looper runs onReceive; the single receiver matching the intent is
        // returned so its pending result can be awaited or inspected.
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).getReceiversForIntent(intent).single()
    }

    /** An answered call that ends after the previous idle event's 4 s window. */
    private fun answeredCall(number: String, agoMillis: Long) {
        TestCallLogProvider.addCall(app, number, now - agoMillis)
        // Resets the idle-event stamp so this IDLE falls outside the previous one's window.
        prefs.lastHandledIdleEventAtMillis = 0
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number)
        awaitCallback(phoneState(TelephonyManager.EXTRA_STATE_IDLE))
    }

    private fun awaitCallback(receiver: BroadcastReceiver) {
        // Blocks until pending.finish() in the receiver's finally block completes the future, and
        // fails after 10 s.
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
    }

    /**
     * Runs off the main thread, because Room refuses main-thread queries unless told otherwise.
     */
    private fun sentToday(number: String) = runBlocking(Dispatchers.IO) {
        AppDatabase.getInstance(app).sentMessageDao().countSentToday(number, LocalDate.now().toString())
    }

    @Test
    fun answeredCallGetsCallbackTextAndIsRecorded() {
        answeredCall("010-1000-0001", 10_000)

        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        // The destination is the logged number with its hyphens removed.
        assertEquals("01010000001", sms.destinationAddress)
        assertEquals(prefs.callbackText, sms.text)
        assertEquals(1, sentToday("01010000001"))
        // The first server request is the licence check for this device.
        assertEquals("/check_license.php?device_id=device-1", server.takeRequest().path)
    }

    @Test
    fun releaseBeforeApi33SendsOnTelephonyFeature() {
        // Pretends to run on API 32, where only FEATURE_TELEPHONY is present, and still expects
        // one send.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        answeredCall("010-1000-0008", 10_000)
        assertEquals(1, sentToday("01010000008"))
    }

    @Test
    fun refusedLicenceSendsNothingAndIsSaved() {
        // A refused status blocks the send, yet the status still reaches prefs.
        licenseReply = """{"ok":true,"status":"REFUSED"}"""
        answeredCall("010-1000-0002", 10_000)

        assertEquals(0, sentToday("01010000002"))
        assertEquals("REFUSED", prefs.licenseStatus)
    }

    @Test
    fun oncePerDaySendsOncePerNumberWhileAlwaysSendsAgain() {
        prefs.sendPolicy = SendPolicy.ONCE_PER_DAY
        // Each later call is newer in the log, so it is the one each IDLE picks.
        answeredCall("010-1000-0003", 30_000)
        answeredCall("010-1000-0003", 20_000)
        // Under ONCE_PER_DAY, the second same-day call to the same number is skipped.
        assertEquals(1, sentToday("01010000003"))

        prefs.sendPolicy = SendPolicy.ALWAYS
        answeredCall("010-1000-0003", 10_000)
        // ALWAYS ignores the day's count.
        assertEquals(2, sentToday("01010000003"))
    }

    @Test
    fun blockedPolicyOrBlankTextSendsNothing() {
        prefs.sendPolicy = SendPolicy.BLOCKED
        answeredCall("010-1000-0004", 20_000)

        prefs.sendPolicy = SendPolicy.ALWAYS
        prefs.callbackText = "  "
        answeredCall("010-1000-0004", 10_000)

        assertEquals(0, sentToday("01010000004"))
        // No request is made at all: both cases stop before the licence check.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun secondIdleEventWithinWindowIsDropped() {
        answeredCall("010-1000-0005", 20_000)
        // The idle stamp is not reset here, so this IDLE comes within 4 s of the last one and is
        // dropped.
        TestCallLogProvider.addCall(app, "010-1000-0006", now - 10_000)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "010-1000-0006")
        awaitCallback(phoneState(TelephonyManager.EXTRA_STATE_IDLE))

        assertEquals(1, sentToday("01010000005"))
        assertEquals(0, sentToday("01010000006"))
    }

    @Test
    fun idleWithoutOffhookDoesNothing() {
        TestCallLogProvider.addCall(app, "010-1000-0007", now - 10_000)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "010-1000-0007")
        // Without OFFHOOK first, IDLE never calls goAsync; the RINGING number is still stored as
        // received.
        val receiver = phoneState(TelephonyManager.EXTRA_STATE_IDLE)

        assertEquals("010-1000-0007", prefs.lastKnownCallNumber)
        assertFalse(shadowOf(receiver).wentAsync())
    }
}

/*
 * Drives MainActivity under Robolectric against a MockWebServer that answers by path, then checks
 * prefs and views. Each open builds a new screen whose onCreate makes two requests. settle waits
 * until the shared request list reaches a given count, then runs the main looper so the replies
 * reach the views. Counts are cumulative, so a second screen waits for four.
 */
package com.example.callbacksms

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.example.callbacksms.prefs.AppPrefs
import java.time.LocalDate
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val server = MockWebServer()
    /**
     * A test may change this before open; the default leaves the payment form shown.
     */
    private var licenseReply = """{"ok":true,"status":"TRIAL","show_payment_form":true}"""
    private val requests = mutableListOf<RecordedRequest>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                // Matches on the path without its query, so check_license.php with a device id
                // still matches; any other path, such as request_payment.php, gets a 400 refusal.
                return when (request.path!!.substringBefore('?')) {
                    "/check_license.php" -> MockResponse().setBody(licenseReply)
                    "/payment_info.php" -> MockResponse().setBody("""{"ok":true,"payment_account_text":"은행 12-3",
                        "plans":[{"months":1,"amount":10000,"label":"1개월"},{"months":3,"amount":27000,"label":"3개월"}]}""")
                    else -> MockResponse().setResponseCode(400).setBody("""{"ok":false,"status":"REJECTED","message":"거절"}""")
                }
            }
        }
        // Must be set before open builds the activity.
        System.setProperty("callbacksms.server", server.url("/").toString())
        // Makes deviceId read device-1, which the payment body assertion expects.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun tearDown() {
        System.clearProperty("callbacksms.server")
        server.shutdown()
    }

    /** Starts the screen and idles the main looper until its network replies have landed. */
    private fun open(calls: Int = 2) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(calls) }

    /**
     * Requests are recorded when the server dispatches them, before their replies are handled on
     * the main thread, so the looper is idled fifty more times after the count is reached; after
     * five seconds it stops waiting.
     */
    private fun settle(calls: Int) {
        val deadline = System.currentTimeMillis() + 5_000
        while (synchronized(requests) { requests.size } < calls && System.currentTimeMillis() < deadline) Thread.sleep(10)
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun callbackTextAndPolicyAreSaved() {
        val screen = open()
        screen.findViewById<EditText>(R.id.callback_text)!!.setText("곧 연락")
        // Policy button ids are ordinal + 1, so this checks id 2.
        screen.findViewById<RadioGroup>(R.id.policy_group)!!.check(SendPolicy.ONCE_PER_DAY.ordinal + 1)
        screen.findViewById<View>(R.id.save_button)!!.performClick()

        assertEquals("곧 연락", prefs.callbackText)
        assertEquals(SendPolicy.ONCE_PER_DAY, prefs.sendPolicy)
        // A fresh screen must read the text back from prefs.
        assertEquals("곧 연락", open(4).text(R.id.callback_text))
    }

    @Test
    fun licenceIsShownSavedAndExpiryRemindedOnceADay() {
        licenseReply = """{"ok":true,"status":"APPROVED","payment_status":"PENDING","plan_months":3,"payment_amount":27000,
            "expires_at":"2027-01-01","days_until_expiry":3,"show_payment_form":false,"message":"확인 중"}"""
        val screen = open()

        assertEquals("라이선스 상태: APPROVED\n만료일: 2027-01-01\n입금 확인 대기: 3개월 27000원\n확인 중", screen.text(R.id.license_text))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.payment_form)!!.visibility)
        assertEquals("APPROVED", prefs.licenseStatus)
        // days_until_expiry 3 is inside 0..7, so the reminder toast shows.
        assertEquals("라이선스가 3일 후 만료됩니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(LocalDate.now().toString(), prefs.lastExpiryReminderDate)
        open(4)
        // The second screen finds today's date already stored, so no second toast appears.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun accountTextAndPlansAreShownAndChoiceKept() {
        val screen = open()

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.payment_form)!!.visibility)
        assertEquals("은행 12-3", screen.text(R.id.account_text))
        assertEquals("은행 12-3", prefs.paymentAccountText)
        val plans = screen.findViewById<RadioGroup>(R.id.plan_group)!!
        assertEquals(listOf("1개월", "3개월"), (0 until plans.childCount).map { (plans.getChildAt(it) as RadioButton).text })
        // The listener stores the checked id as plan months.
        plans.check(3)
        assertEquals(3, prefs.selectedPlanMonths)
    }

    @Test
    fun paymentRequestSendsNameAndPlanAndShowsRefusal() {
        val screen = open()
        screen.findViewById<RadioGroup>(R.id.plan_group)!!.check(3)
        screen.findViewById<EditText>(R.id.depositor_name)!!.setText("Hong")
        screen.findViewById<View>(R.id.request_button)!!.performClick()
        // Four requests in all: two at start, the payment post and the recheck after it.
        settle(4)

        val request = requests.single { it.path == "/request_payment.php" }
        assertEquals("device_id=device-1&depositor_name=Hong&plan_months=3", request.body.readUtf8())
        assertEquals("Hong", prefs.depositorName)
        // The message from the 400 reply is still shown.
        assertEquals("거절", screen.text(R.id.payment_message))
        assertEquals(2, requests.count { it.path!!.startsWith("/check_license.php") })
    }
}

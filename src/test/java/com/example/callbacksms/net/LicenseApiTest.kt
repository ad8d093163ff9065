/*
 * Tests LicenseApi against a MockWebServer queue: each enqueued reply answers the next call in
 * order, and takeRequest shows what the client sent.
 */
package com.example.callbacksms.net

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseApiTest {
    private val server = MockWebServer()
    /**
     * The base URL has a path, so the assertions show endpoints resolved under /api/.
     */
    private val api = LicenseApi(server.url("/api/").toString())

    @After
    fun tearDown() = server.shutdown()

    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun checkLicenseSendsDeviceIdAndReadsFields() = runBlocking {
        reply("""{"ok":true,"status":"APPROVED","payment_status":"PENDING","plan_months":3,"payment_amount":30000,
            "expires_at":"2027-01-05","days_until_expiry":5,"show_payment_form":false,"message":"ok"}""")

        val license = api.checkLicense("device 1")

        // The device id is URL-encoded in the query, with the space becoming %20.
        assertEquals("/api/check_license.php?device_id=device%201", server.takeRequest().path)
        assertEquals(LicenseResponse(true, "APPROVED", "PENDING", 3, 30000, "2027-01-05", 5, false, "ok"), license)
        assertTrue(license.isPaymentPending)
    }

    @Test
    fun onlyOkApprovedOrTrialRepliesAreApproved() = runBlocking {
        reply("""{"ok":true,"status":"APPROVED"}""")
        reply("""{"ok":true,"status":"TRIAL"}""")
        reply("""{"ok":false,"status":"APPROVED"}""")
        reply("""{"ok":true,"status":"EXPIRED"}""")

        // Only ok true with APPROVED or TRIAL counts as approved; ok false or any other status
        // does not.
        assertEquals(listOf(true, true, false, false), List(4) { api.checkLicense("d").isApproved })
    }

    @Test
    fun serverErrorOrNonJsonBodyGivesNotOkAndKeepsPaymentForm() = runBlocking {
        // An empty 500 and a 200 carrying HTML both map to the same failure: ok false, status
        // NETWORK_ERROR and the payment form left shown.
        reply("", 500)
        reply("<html>not json</html>")

        repeat(2) {
            val license = api.checkLicense("d")
            assertFalse(license.ok)
            assertEquals("NETWORK_ERROR", license.status)
            assertTrue(license.showPaymentForm)
        }
    }

    @Test
    fun paymentInfoReadsAccountTextAndValidPlans() = runBlocking {
        // The string entry and the zero-month plan are dropped, and the 3-month plan, sent without
        // a label, gets one built from its months and amount.
        reply("""{"ok":true,"payment_account_text":"은행 1","plans":[{"months":1,"amount":10000,"label":"1개월"},
            "plan",{"months":0,"amount":5000},{"months":3,"amount":30000}]}""")

        assertEquals(
            PaymentInfoResponse(true, "은행 1", listOf(PlanOption(1, 10000, "1개월"), PlanOption(3, 30000, "3개월 30000원")), null),
            api.getPaymentInfo()
        )
    }

    @Test
    fun requestPaymentPostsFormAndReturnsServerReply() = runBlocking {
        reply("""{"ok":false,"status":"INVALID_PLAN","message":"없음"}""", 400)

        // A 400 body is still parsed into the returned reply.
        assertEquals(ApiResponse(false, "INVALID_PLAN", "없음"), api.requestPayment("device-1", "Hong", 6))
        val request = server.takeRequest()
        assertEquals("POST /api/request_payment.php", "${request.method} ${request.path}")
        // The form fields go in the order device_id, depositor_name, plan_months.
        assertEquals("device_id=device-1&depositor_name=Hong&plan_months=6", request.body.readUtf8())
    }
}

/*
 * Checks CallLogReader.latestCompletedCall against the fake provider. It must pick the newest call
 * that has a nonzero duration and was not rejected, and strip separators from the number. It uses
 * the given number when the logged one is withheld, and returns null when nothing recent
 * qualifies.
 */
package com.example.callbacksms.call

import android.Manifest
import android.provider.CallLog
import org.robolectric.RuntimeEnvironment
import com.example.callbacksms.TestCallLogProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallLogReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken once, so every call time is relative to the same instant.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        TestCallLogProvider.install()
    }

    @Test
    fun newestAnsweredCallIsReadWithSeparatorsStripped() {
        // Newest first, the rejected call (-5 s) and the zero-duration call (-10 s) are skipped,
        // leaving the outgoing call at -20 s, which beats the older incoming one.
        TestCallLogProvider.addCall(app, "010-1111-2222", now - 60_000)
        TestCallLogProvider.addCall(app, "010-1234-5678", now - 20_000, type = CallLog.Calls.OUTGOING_TYPE)
        TestCallLogProvider.addCall(app, "010-3333-4444", now - 10_000, duration = 0)
        TestCallLogProvider.addCall(app, "010-5555-6666", now - 5_000, type = CallLog.Calls.REJECTED_TYPE)

        assertEquals(
            RecentCall("01012345678", now - 20_000, 30, CallLog.Calls.OUTGOING_TYPE),
            CallLogReader.latestCompletedCall(app, "010-9999-0000")
        )
    }

    @Test
    fun withheldNumberFallsBackToGivenNumber() {
        TestCallLogProvider.addCall(app, "private", now - 10_000)

        val call = CallLogReader.latestCompletedCall(app, "010-9999-0000")!!
        assertEquals("01099990000", call.number)
        assertEquals(CallLog.Calls.INCOMING_TYPE, call.type)
    }

    @Test
    fun nothingQualifyingGivesNull() {
        // The first call is six minutes old, which is too old, and the second has no duration.
        TestCallLogProvider.addCall(app, "010-1234-5678", now - 6 * 60_000)
        TestCallLogProvider.addCall(app, "010-3333-4444", now - 10_000, duration = 0)

        assertNull(CallLogReader.latestCompletedCall(app, "unknown"))
    }
}

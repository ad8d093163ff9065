/*
 * Calls the licensing server for payment details, payment requests and license checks, and turns
 * each reply into a response object. Each public method runs its blocking OkHttp call on
 * Dispatchers.IO and parses the body as JSON, treating an empty body as {}. Any exception,
 * including malformed JSON, becomes a failed response rather than being thrown. ok is true only
 * when the HTTP status is successful and the JSON field ok is true.
 */
package com.example.callbacksms.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The server root comes from the callbacksms.server system property when it is set, and otherwise
 * from the built-in default.
 */
class LicenseApi(
    private val baseUrl: String = System.getProperty("callbacksms.server") ?: "https://callback.example/"
) {
    /**
     * callTimeout caps the whole request at 15 seconds, while connecting and reading each get 10
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun getPaymentInfo(): PaymentInfoResponse = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(endpoint("payment_info.php"))
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                // Missing account text falls back to a fixed message, and a blank message becomes
                // null.
                PaymentInfoResponse(
                    ok = response.isSuccessful && json.optBoolean("ok", false),
                    paymentAccountText = json.optString(
                        "payment_account_text",
                        "계좌정보를 불러오지 못했습니다."
                    ),
                    plans = parsePlans(json),
                    message = json.optString("message").ifBlank { null }
                )
            }
        } catch (e: Exception) {
            PaymentInfoResponse(
                ok = false,
                paymentAccountText = "계좌정보를 불러오지 못했습니다.",
                plans = emptyList(),
                message = e.localizedMessage ?: "네트워크 오류"
            )
        }
    }

    suspend fun requestPayment(
        deviceId: String,
        depositorName: String,
        planMonths: Int
    ): ApiResponse = withContext(Dispatchers.IO) {
        try {
            val form = FormBody.Builder()
                .add("device_id", deviceId)
                .add("depositor_name", depositorName)
                .add("plan_months", planMonths.toString())
                .build()

            val request = Request.Builder()
                .url(endpoint("request_payment.php"))
                .post(form)
                .build()

            client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                ApiResponse(
                    ok = response.isSuccessful && json.optBoolean("ok", false),
                    status = json.optString("status", if (response.isSuccessful) "OK" else "HTTP_ERROR"),
                    message = json.optString("message", "응답을 처리할 수 없습니다.")
                )
            }
        } catch (e: Exception) {
            ApiResponse(
                ok = false,
                status = "NETWORK_ERROR",
                message = e.localizedMessage ?: "네트워크 오류"
            )
        }
    }

    suspend fun checkLicense(deviceId: String): LicenseResponse = withContext(Dispatchers.IO) {
        try {
            // addQueryParameter percent-encodes the device id, so characters such as & or spaces
            // stay inside the one parameter.
            val url = endpoint("check_license.php").toHttpUrl().newBuilder()
                .addQueryParameter("device_id", deviceId)
                .build()

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                LicenseResponse(
                    ok = response.isSuccessful && json.optBoolean("ok", false),
                    status = json.optString("status", if (response.isSuccessful) "UNKNOWN" else "NETWORK_ERROR"),
                    paymentStatus = json.optString("payment_status").takeIf { it.isNotBlank() && it != "null" },
                    planMonths = json.optInt("plan_months").takeIf { it > 0 },
                    paymentAmount = json.optInt("payment_amount").takeIf { it > 0 },
                    expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
                    daysUntilExpiry = json.optInt("days_until_expiry", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
                    showPaymentForm = json.optBoolean("show_payment_form", true),
                    message = json.optString("message").ifBlank { null }
                )
            }
        } catch (e: Exception) {
            LicenseResponse(
                ok = false,
                status = "NETWORK_ERROR",
                paymentStatus = null,
                planMonths = null,
                paymentAmount = null,
                expiresAt = null,
                daysUntilExpiry = null,
                showPaymentForm = true,
                message = e.localizedMessage ?: "네트워크 오류"
            )
        }
    }

    /**
     * Returns an empty list when plans is absent. Entries that are not objects, or whose months is
     * not positive, are skipped. A missing label is built from months and amount.
     */
    private fun parsePlans(json: JSONObject): List<PlanOption> {
        val array = json.optJSONArray("plans") ?: return emptyList()
        val plans = mutableListOf<PlanOption>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val months = item.optInt("months")
            if (months <= 0) continue
            val amount = item.optInt("amount")
            val label = item.optString("label", "${months}개월 ${amount}원")
            plans += PlanOption(months, amount, label)
        }
        return plans
    }

    /**
     * trimEnd removes every trailing slash, so exactly one slash separates the base from the file
     * name.
     */
    private fun endpoint(fileName: String): String =
        "${baseUrl.trimEnd('/')}/$fileName"
}

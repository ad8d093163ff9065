/*
 * Holds the server's payment account text and plan choices.
 */
package com.example.callbacksms.net

data class PaymentInfoResponse(
    val ok: Boolean,
    val paymentAccountText: String,
    val plans: List<PlanOption>,
    val message: String?
)

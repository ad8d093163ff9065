/*
 * Holds a parsed license check. isApproved needs both ok and an APPROVED or TRIAL status, while
 * isPaymentPending looks at paymentStatus alone, whatever ok is.
 */
package com.example.callbacksms.net

data class LicenseResponse(
    val ok: Boolean,
    val status: String,
    val paymentStatus: String?,
    val planMonths: Int?,
    val paymentAmount: Int?,
    val expiresAt: String?,
    val daysUntilExpiry: Int?,
    val showPaymentForm: Boolean,
    val message: String?
) {
    val isApproved: Boolean
        get() = ok && (status == "APPROVED" || status == "TRIAL")

    val isPaymentPending: Boolean
        get() = paymentStatus == "PENDING"
}

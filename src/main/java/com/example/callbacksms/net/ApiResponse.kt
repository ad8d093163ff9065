package com.example.callbacksms.net

/**
 * A plain server reply: ok needs a 2xx status and "ok": true in the body.
 */
data class ApiResponse(
    val ok: Boolean,
    val status: String,
    val message: String
)

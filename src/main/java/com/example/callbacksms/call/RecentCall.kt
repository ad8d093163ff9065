/*
 * A call's number, start time, duration and call type.
 */
package com.example.callbacksms.call

data class RecentCall(
    val number: String,
    val dateMillis: Long,
    val durationSeconds: Long,
    val type: Int
)

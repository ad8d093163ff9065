/*
 * One purchasable plan: its length in months, amount and label.
 */
package com.example.callbacksms.net

data class PlanOption(
    val months: Int,
    val amount: Int,
    val label: String
)

package com.example.callbacksms

/**
 * How often the callback text may be sent; value is what AppPrefs stores.
 */
enum class SendPolicy(val value: String) {
    ALWAYS("always"),
    ONCE_PER_DAY("once_per_day"),
    BLOCKED("blocked");

    companion object {
        /**
         * Null or an unknown value gives ALWAYS.
         */
        fun from(value: String?): SendPolicy = entries.firstOrNull { it.value == value } ?: ALWAYS
    }
}

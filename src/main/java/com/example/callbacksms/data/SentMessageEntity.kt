package com.example.callbacksms.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One callback SMS handed to SmsManager; sentDate is the ISO date that the daily limit counts by.
 */
@Entity(tableName = "sent_messages")
data class SentMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val phoneNumber: String,
    val sentDate: String,
    val sentAtMillis: Long,
    val callDateMillis: Long
)

/*
 * Records sent callbacks and counts those matching one number and one date exactly, so both must
 * be stored in the form that is later queried.
 */
package com.example.callbacksms.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SentMessageDao {
    @Insert
    fun insert(entity: SentMessageEntity): Long

    @Query("SELECT COUNT(*) FROM sent_messages WHERE phoneNumber = :phoneNumber AND sentDate = :sentDate")
    fun countSentToday(phoneNumber: String, sentDate: String): Int
}

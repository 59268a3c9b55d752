/*
 * Pairs a success flag and message with a ReminderData holding one integer.
 */
package com.landavik.model

data class AddReminderResponse(
    val success: Boolean,
    val data: ReminderData,
    val message: String
)

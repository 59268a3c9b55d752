/*
 * Pairs a success flag and message with a ReminderStatus carrying one boolean.
 */
package com.landavik.model

data class ReminderConfiguration(
    val success: Boolean,
    val data: ReminderStatus,
    val message: String
)

/*
 * Carries only a success flag and message, with no data payload.
 */
package com.landavik.model

data class ReminderResponse(
    val success: Boolean,
    val message: String
)

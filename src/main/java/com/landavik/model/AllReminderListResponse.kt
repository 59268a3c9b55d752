/*
 * Wraps a success flag and message around a list of EventData entries.
 */
package com.landavik.model

data class AllReminderListResponse(
    val success: Boolean,
    val data: ArrayList<EventData>,
    val message: String
)

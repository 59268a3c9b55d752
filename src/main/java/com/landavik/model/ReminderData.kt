/*
 * Holds the single integer named remainder, returned as AddReminderResponse data.
 */
package com.landavik.model

data class ReminderData(
    val remainder: Int
)

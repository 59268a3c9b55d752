/*
 * Holds the selected days, alarm time, message and time zone for a new reminder.
 */
package com.landavik.model

data class AddReminder(
    val selected_days: ArrayList<String>,
    val alarm_time: String,
    val message: String,
    val time_zone: String
)

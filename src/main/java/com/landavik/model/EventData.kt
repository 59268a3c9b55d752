/*
 * Describes one reminder entry; is_remainder_on is a Boolean but is_daily_remainder_on is a
 * String.
 */
package com.landavik.model

data class EventData(
    val id: Int,
    val device_id: String,
    val time_zone: String,
    val day: ArrayList<String>,
    val alarm_time: String,
    val message: String,
    val is_remainder_on: Boolean,
    val is_daily_remainder_on: String
)

package com.landavik.model

/**
 * One row of the week-day picker: the English day name and whether it is ticked.
 */
data class WeeksDays(
    val day: String,
    val selected: Boolean
)

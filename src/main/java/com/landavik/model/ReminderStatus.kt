/*
 * Holds one boolean status, used as the data of ReminderConfiguration.
 */
package com.landavik.model

data class ReminderStatus(
    val status: Boolean
)

package com.landavik.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Body of an edited reminder sent to the server (same names as AddReminder plus the on flag);
 * also passed back from the set-reminder screen.
 */
data class UpdateReminder(
    val selected_days: ArrayList<String>,
    val alarm_time: String,
    val message: String,
    val time_zone: String,
    val is_remainder_on: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(selected_days)
        parcel.writeString(alarm_time)
        parcel.writeString(message)
        parcel.writeString(time_zone)
        // The flag is written as 1 or 0; createFromParcel reads any nonzero value as on.
        parcel.writeInt(if (is_remainder_on) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UpdateReminder> {
            // Same order as writeToParcel: days, time, message, time zone, flag. A null string
            // throws at !!.
            override fun createFromParcel(source: Parcel): UpdateReminder = UpdateReminder(
                source.createStringArrayList()!!, source.readString()!!, source.readString()!!,
                source.readString()!!, source.readInt() != 0
            )

            override fun newArray(size: Int): Array<UpdateReminder?> = arrayOfNulls(size)
        }
    }
}

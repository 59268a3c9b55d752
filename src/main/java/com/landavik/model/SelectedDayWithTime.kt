package com.landavik.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A new reminder as picked on the set-reminder screen: days, 12-hour alarm time and note.
 */
data class SelectedDayWithTime(
    val day: ArrayList<String>,
    val alarm_time: String,
    val alarm_msg: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(day)
        parcel.writeString(alarm_time)
        parcel.writeString(alarm_msg)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SelectedDayWithTime> {
            // Reads in the order writeToParcel writes: days, time, note. Every field is non-null,
            // so a null read throws at !!.
            override fun createFromParcel(source: Parcel): SelectedDayWithTime =
                SelectedDayWithTime(source.createStringArrayList()!!, source.readString()!!, source.readString()!!)

            override fun newArray(size: Int): Array<SelectedDayWithTime?> = arrayOfNulls(size)
        }
    }
}

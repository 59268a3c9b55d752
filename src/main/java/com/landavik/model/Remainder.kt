/*
 * Lets a reminder travel inside an Android Parcel. writeToParcel and
 * RemainderCreator.createFromParcel must keep the same field order, since Parcel data has no field
 * names.
 */
package com.landavik.model

import android.os.Parcel
import android.os.Parcelable

data class Remainder(
    val id: Int,
    val alarm_time: String,
    val message: String,
    val day: ArrayList<String>,
    val timeZone: String,
    var is_daily_remainder_on: Boolean
) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(alarm_time)
        parcel.writeString(message)
        // The day count goes first so the reader knows how many strings follow; for example, [Mon,
        // Wed] writes 2, Mon, Wed.
        parcel.writeInt(day.size)
        for (item in day) {
            parcel.writeString(item)
        }
        parcel.writeString(timeZone)
        parcel.writeInt(if (is_daily_remainder_on) 1 else 0)   // boolean -> int
    }

    class RemainderCreator : Parcelable.Creator<Remainder> {
        override fun createFromParcel(source: Parcel): Remainder {

            val id = source.readInt()
            val alarm_time = source.readString()!!
            val message = source.readString()!!
            var number_of_days = source.readInt()
            val day = ArrayList<String>(number_of_days)
            // Reads exactly the count written earlier. A zero count reads no strings and gives an
            // empty list.
            while (number_of_days != 0) {
                day.add(source.readString()!!)
                number_of_days--
            }
            val timeZone = source.readString()!!
            // Any nonzero int reads back as true, matching the 1 or 0 written above.
            val is_daily_remainder_on = source.readInt() != 0
            return Remainder(id, alarm_time, message, day, timeZone, is_daily_remainder_on)
        }

        override fun newArray(size: Int): Array<Remainder?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Parcelable looks up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Remainder> = RemainderCreator()
    }

}

/*
 * Models a reminder-list response: a status flag, message, error code and a list of reminder
 * entries, each of which can pass through an Android Parcel. writeToParcel writes an entry and
 * CREATOR.createFromParcel rebuilds it, so both must handle the same fields in the same order.
 */
package com.lorrorix.ehealth.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

//提醒列表
data class ApiRemindList(
    var type: Boolean?,
    var msg: String?,
    var errorCode: Int?,
    var dataArray: List<DataArray>?
) {
    data class DataArray(
        var remindId: Int?,
        var remindTime: String?,
        var remindType: String?,
        var remindLoop: String?,
        var mobile: String?,
        var remindStatus: Int?
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<DataArray> {
            override fun createFromParcel(parcel: Parcel): DataArray {
                // Reads in the order written: flag then id, four strings, flag then status.
                // Changing one side alone shifts every later read. For example, a null remindId
                // writes a single 0, so only the flag is consumed here.
                return DataArray(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<DataArray?> = arrayOfNulls(size)
        }


        override fun describeContents(): Int {
            return 0
        }

        // Nullable ints are written as a 0/1 presence flag followed by the value
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                if (remindId == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    // The null check above cannot smart-cast a mutable property, so the elvis
                    // fallback is needed for the Int type.
                    writeInt(remindId ?: 0)
                }
                writeString(remindTime)
                writeString(remindType)
                writeString(remindLoop)
                writeString(mobile)
                if (remindStatus == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(remindStatus ?: 0)
                }
            }
        }
    }
}

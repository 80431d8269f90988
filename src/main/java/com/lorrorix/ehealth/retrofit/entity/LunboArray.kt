/*
 * Holds an image address and a link target and makes them Parcelable so they can travel in a
 * Bundle or Intent; reading and writing use the same field order.
 */
package com.lorrorix.ehealth.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class LunboArray(
    //图片地址
    var pic: String?,
    //连接到
    var url: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<LunboArray> = object :  Parcelable.Creator<LunboArray> {
            // Reads pic before url, matching writeToParcel; changing either order alone would swap
            // the two fields.
            override fun createFromParcel(parcel: Parcel): LunboArray  = LunboArray(
                parcel.readString(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<LunboArray?> = arrayOfNulls(size)
        }
    }
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flag: Int) = dest.run {
        writeString(pic)
        writeString(url)
    }
}

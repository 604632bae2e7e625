package com.spayee.reader.models

import android.os.Parcel
import android.os.Parcelable

/** One promo code that the server allows on an order: its code, what it offers and its discount. */
data class ApplicablePromoCodesItem(
    val code: String?,
    val description: String?,
    val discountPercent: Double
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(description)
        dest.writeDouble(discountPercent)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ApplicablePromoCodesItem> {
            override fun createFromParcel(source: Parcel) =
                ApplicablePromoCodesItem(source.readString(), source.readString(), source.readDouble())

            override fun newArray(size: Int) = arrayOfNulls<ApplicablePromoCodesItem>(size)
        }
    }
}

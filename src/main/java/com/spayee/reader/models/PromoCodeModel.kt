package com.spayee.reader.models

import android.os.Parcel
import android.os.Parcelable

/** The promo codes of an order, as the server sends them, with the code it names the best. */
data class PromoCodeModel(
    val applicablePromoCodes: List<ApplicablePromoCodesItem>?,
    val bestPromoCode: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(applicablePromoCodes)
        dest.writeString(bestPromoCode)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PromoCodeModel> {
            override fun createFromParcel(source: Parcel) =
                PromoCodeModel(source.createTypedArrayList(ApplicablePromoCodesItem.CREATOR), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<PromoCodeModel>(size)
        }
    }
}

/*
 * Parcelable with no fields; NoDataParcelCreator handles writing.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import parcelable.AbstractParcelable

class NoDataParcel : AbstractParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        NoDataParcelCreator.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NoDataParcel> = NoDataParcelCreator()
    }
}

/*
 * Parcelable with no fields whose writing is delegated to EmptyResultParcelCreator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import parcelable.AbstractParcelable

class EmptyResultParcel : AbstractParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        EmptyResultParcelCreator.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyResultParcel> = EmptyResultParcelCreator()
    }
}

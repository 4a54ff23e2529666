/*
 * Wraps one Boolean in a Parcelable; writing goes through BooleanParcelCreator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import parcelable.AbstractParcelable

class BooleanParcel(val value: Boolean) : AbstractParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        BooleanParcelCreator.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BooleanParcel> = BooleanParcelCreator()
    }
}

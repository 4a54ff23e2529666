/*
 * Carries one PendingIntent as a Parcelable, delegating writes to PendingIntentParcelCreator.
 */
package app.parcel

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable
import parcelable.AbstractParcelable

class PendingIntentParcel(val pendingIntent: PendingIntent) : AbstractParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        PendingIntentParcelCreator.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PendingIntentParcel> = PendingIntentParcelCreator()
    }
}

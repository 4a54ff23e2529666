/*
 * Carries one PendingIntent as a Parcelable, delegating writes to
 * PendingIntentActionParcelCreator.
 */
package app.parcel

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable
import parcelable.AbstractParcelable

class PendingIntentActionParcel(val pendingIntent: PendingIntent) : AbstractParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        PendingIntentActionParcelCreator.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PendingIntentActionParcel> = PendingIntentActionParcelCreator()
    }
}

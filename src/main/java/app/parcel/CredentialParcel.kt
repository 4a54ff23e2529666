/*
 * Wraps a CredentialPayload in a Parcelable, handing writes to CredentialParcelCreator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import parcelable.AbstractParcelable

class CredentialParcel(val credential: CredentialPayload) : AbstractParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        CredentialParcelCreator.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CredentialParcel> = CredentialParcelCreator()
    }
}

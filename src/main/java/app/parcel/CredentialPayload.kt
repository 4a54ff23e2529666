/*
 * Pairs a type string with a Bundle of data as a Parcelable, with writes delegated to
 * CredentialPayloadCreator.
 */
package app.parcel

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import parcelable.AbstractParcelable

class CredentialPayload(val type: String, val data: Bundle) : AbstractParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        CredentialPayloadCreator.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CredentialPayload> = CredentialPayloadCreator()
    }
}

// A stand-in for Google Play services' token service (GoogleAuthUtil of play-services-auth-base),
// not served: Google Play services is not here and is not rebuilt. It gives tokens for the Google
// accounts present in the device's AccountManager (type "com.google") and for no other name.
// Written from the calls of GoogleAccountCredential and of the other sign-in stand-ins.
package com.google.android.gms.auth

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import java.util.UUID

object GoogleAuthUtil {
    const val GOOGLE_ACCOUNT_TYPE = "com.google"

    /** A new token for [scope] ("oauth2:..." or "audience:...") when [accountName] is on the device. */
    @JvmStatic
    @Throws(GoogleAuthException::class)
    fun getToken(context: Context, accountName: String?, scope: String): String {
        // Callable from any thread here; the library's getToken throws IllegalStateException when
        // called on the main thread.
        AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).firstOrNull { it.name == accountName }
            ?: throw GoogleAuthException("BadUsername")
        return "standin-" + UUID.randomUUID()
    }

    /** Tokens are not cached here, so there is nothing to clear. */
    @JvmStatic
    fun clearToken(context: Context, token: String) = Unit
}

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(val connectionStatusCode: Int, message: String?, intent: Intent?) :
    UserRecoverableAuthException(message, intent)

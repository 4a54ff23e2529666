// A stand-in for Google Play services' authorization (Identity.getAuthorizationClient of
// play-services-auth), not served: Google Play services is not here and is not rebuilt. It grants
// the requested scopes at once, with a token from GoogleAuthUtil, when the request's account is a
// Google account on the device; otherwise the task fails. Written from the app's calls.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context) = AuthorizationClient(context.applicationContext)
}

class AuthorizationClient(private val context: Context) {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val scopes = request.requestedScopes.map { it.scopeUri }
        return try {
            // This runs on the caller's thread, and the task is already complete when it is
            // returned; the library's task completes later.
            GoogleAuthUtil.getToken(context, request.account?.name, "oauth2:" + scopes.joinToString(" "))
            // The token is dropped and no consent intent is ever set; the library's result also
            // carries the access token through getAccessToken.
            Tasks.forResult(AuthorizationResult(scopes, null))
        } catch (e: GoogleAuthException) {
            Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, e.message)))
        }
    }

    /** Grants come at once here, never through a consent screen, so no intent carries a result. */
    @Throws(ApiException::class)
    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        throw ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR, "No consent screen in this stand-in"))
}

class AuthorizationRequest(val requestedScopes: List<Scope>, val account: Account?) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun setAccount(account: Account) = apply { this.account = account }
        fun build() = AuthorizationRequest(scopes, account)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AuthorizationResult(val grantedScopes: List<String>, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}

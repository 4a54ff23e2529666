// A stand-in for the Credential Manager provider backed by Google Play services
// (androidx.credentials:credentials-play-services-auth), not served: Google Play services is not
// here and is not rebuilt. The app's manifest names it, as the library's own manifest would. It
// answers Sign in with Google with the first Google account in the device's AccountManager, and
// with NoCredentialException when there is none. Written from the app's calls.
package androidx.credentials.playservices

import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {
    /**
     * Always true in this stub, unlike the library, which checks whether Google Play services is
     * usable on the device.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
                                 executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        // The stub shows no account picker and ignores the cancellation signal, unlike the
        // library, which runs Google's sign-in UI. It takes the first Google account directly.
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val account = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE).firstOrNull()
        if (option == null || account == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
            return
        }
        val idToken = GoogleAuthUtil.getToken(context, account.name, "audience:server:client_id:" + option.serverClientId)
        val credential = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    /** Nothing is remembered between sign-ins here, so there is no state to clear. */
    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
                                   executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>) {
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
                                    executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
        // Every create request fails here, unlike the library, which can save passwords and
        // passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Only sign-in is offered here")) }
    }
}

/** The service entry that carries the provider's name in the manifest's meta-data; never bound. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?) = null
}

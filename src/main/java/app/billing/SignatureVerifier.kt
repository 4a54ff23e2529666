/*
 * Decodes the Base64 key and signature and verifies the signature over the data's bytes. Malformed
 * input is reported as IOException, while a well-formed signature that does not match returns
 * false.
 */
package app.billing

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a Play purchase: its signature is SHA1withRSA over the purchase JSON, made with the key
 * whose public half is the app's Base64 X.509 licence key.
 */
object SignatureVerifier {
    /** The app's licence key is not in the code, so there is none to give and no purchase verifies. */
    fun publicKey(): String = ""

    @Throws(IOException::class)
    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        try {
            val keySpec = X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec))
            // toByteArray encodes as UTF-8, so these bytes must be exactly the bytes that were
            // signed.
            verifier.update(signedData.toByteArray())
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: GeneralSecurityException) {
            throw IOException(e)
        } catch (e: IllegalArgumentException) {
            throw IOException(e)
        }
    }
}

/*
 * Signs a purchase with a fresh key pair in the same way that Play data is checked. It then
 * expects a match, a mismatch for altered data, and an exception when verify is given the key that
 * publicKey returns.
 */
package app.billing

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class SignatureVerifierTest {
    @Test
    fun onlyTheSignedPurchaseVerifiesAndWithoutTheAppsKeyNoneDoes() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val purchase = """{"productId":"premium","purchaseState":0}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(purchase.toByteArray())
            Base64.encodeToString(sign(), Base64.DEFAULT)
        }
        // getEncoded on an RSA public key gives the X.509 form that verify expects.
        val key = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)

        assertTrue(SignatureVerifier.verify(key, purchase, signature))
        // Altered data returns false rather than throwing.
        assertFalse(SignatureVerifier.verify(key, purchase.replace("premium", "premium_max"), signature))
        // publicKey gives no usable key, so verify throws instead of returning false.
        assertThrows(IOException::class.java) { SignatureVerifier.verify(SignatureVerifier.publicKey(), purchase, signature) }
    }
}

/*
 * Tests offline certificate fetching against a local VendorApiServer that knows LOGIN.secret and
 * allows it beacon id 42 only. RemoteCredentialsManager finds the server through a system
 * property, which is set per test instance and cleared after the server stops. fetch waits up to
 * five seconds for the Rx result. The second test asks through the NFC protocol with the 0035
 * request.
 */
package de.telneria.android.st2u.device

import de.telneria.android.DoorReader
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.UnlockSource
import de.telneria.android.hex
import de.telneria.android.service.nfc.LOGIN
import de.telneria.android.service.nfc.NfcStack
import de.telneria.android.st2u.UnlockError
import example.vendor.api.VendorApiServer
import io.reactivex.rxjava3.core.Maybe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OfflineCertificateTest {
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.
     */
    private val server = VendorApiServer.start(0, mapOf(LOGIN.secret to setOf(42)))
    private val api = "http://localhost:${server.address.port}"

    init {
        System.setProperty(RemoteCredentialsManager.BASE_URL_PROPERTY, api)
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty(RemoteCredentialsManager.BASE_URL_PROPERTY)
    }

    private fun fetch(secret: String, beaconId: Int) =
        RemoteCredentialsManager().fetch(secret, beaconId).test().awaitDone(5, TimeUnit.SECONDS)

    @Test
    fun `the API's answer becomes a certificate or the exception of its status`() {
        // A known secret with an allowed beacon yields the server's certificate. An unknown
        // secret, a beacon the secret is not allowed, and a wrong path each end in their own
        // exception.
        assertEquals(VendorApiServer.certificate(LOGIN.secret, 42), fetch(LOGIN.secret, 42).values().single().certificate)
        fetch("unknown", 42).assertError(IRemoteCredentialsManager.InvalidApiKeyException::class.java)
        fetch(LOGIN.secret, 7).assertError(IRemoteCredentialsManager.AccessDeniedException::class.java)
        System.setProperty(RemoteCredentialsManager.BASE_URL_PROPERTY, "$api/moved")
        fetch(LOGIN.secret, 42).assertError(IRemoteCredentialsManager.UnexpectedException::class.java)
    }

    @Test
    fun `the offline certificate request answers the certificate, a denial or the online certificate`() {
        val results = mutableListOf<Pair<UnlockSource, UnlockError>>()
        val app = RuntimeEnvironment.getApplication()
        SecureUnlockConfiguration.init(app, 777, { Maybe.just(LOGIN) }) { source, error -> results += source to error }
        val reader = DoorReader(hex(LOGIN.phoneKey), NfcStack()::transceive)
        // Each open starts a new session whose readerId is the beacon id the certificate is asked
        // for.
        reader.open(readerId = 42)
        assertEquals("00" + VendorApiServer.certificate(LOGIN.secret, 42), hex(reader.secure("0035")))
        reader.open(readerId = 7)
        assertEquals("0104", hex(reader.secure("0035")))
        server.stop(0)
        // With the server gone the request still succeeds, answering 00 followed by LOGIN's last
        // field, and it is reported with no error.
        assertEquals("00c0ffee", hex(reader.secure("0035")))
        assertEquals(listOf(UnlockError.NONE, UnlockError.CERTIFICATE_FETCH_DENIED, UnlockError.NONE), results.map { it.second })
        assertEquals(UnlockSource.NFC, results.last().first)
    }
}

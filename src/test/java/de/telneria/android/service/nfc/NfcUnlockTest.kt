/*
 * Robolectric tests of NFC unlock sessions. Each reader() call initialises the SDK again, records
 * every org id that the login callback is asked for and every reported source and error, and
 * returns a DoorReader over a fresh NfcStack. The tests walk through the DoorReader steps while
 * changing the keyguard's secure and locked flags and the notification settings.
 */
package de.telneria.android.service.nfc

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import de.telneria.android.DoorReader
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.UnlockSource
import de.telneria.android.hex
import de.telneria.android.hmac
import de.telneria.android.st2u.Login
import de.telneria.android.st2u.UnlockError
import io.reactivex.rxjava3.core.Maybe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared with the Bluetooth and certificate tests, which import it; its phoneKey is the key that
 * DoorReader proves and derives the session key from.
 */
val LOGIN = Login(42, "secret", "00112233445566778899aabbccddeeff", "c0ffee")

@RunWith(RobolectricTestRunner::class)
class NfcUnlockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(notificationManager)
    private val results = mutableListOf<Pair<UnlockSource, UnlockError>>()
    private val orgIds = mutableListOf<Int>()

    private fun reader(login: Login? = LOGIN): DoorReader {
        SecureUnlockConfiguration.init(app, 777, {
            orgIds += it
            if (login == null) Maybe.empty() else Maybe.just(login)
        }) { source, error -> results += source to error }
        // Each reader gets its own NfcStack, and with it its own service instance.
        return DoorReader(hex(LOGIN.phoneKey), NfcStack()::transceive)
    }

    @Test
    fun `a reader unlocks through a whole session`() {
        keyguard.setIsDeviceSecure(true)
        keyguard.setIsDeviceLocked(true)
        val reader = reader()
        // Both forms of the P_RAND request are expected to give a 25-byte answer with the same
        // nine leading bytes. The four trailing bytes of the second form reach the login callback
        // as org id 7, and the bare form reaches it as 0.
        for (request in listOf("0030", "003000000007")) {
            val answer = reader.send(request)
            assertEquals("000309000e0000002a", hex(answer.copyOf(9)))
            assertEquals(25, answer.size)
        }
        assertEquals(listOf(0, 7), orgIds)
        // The session key answer is 00 followed by HMAC-SHA256 of rRandom under the phone key.
        assertEquals("00" + hex(hmac(hex(LOGIN.phoneKey), reader.rRandom)), hex(reader.open()))
        assertEquals("0000", hex(reader.secure("0032")))
        keyguard.setIsDeviceLocked(false)
        // The same 0032 request answers differently once the keyguard reports the device unlocked.
        assertEquals("0001", hex(reader.secure("0032")))
        assertEquals("00c0ffee", hex(reader.secure("0034")))
        assertEquals(listOf(UnlockSource.NFC to UnlockError.NONE), results)
    }

    @Test
    fun `failed steps answer with their error and report it`() {
        assertEquals("0105", hex(reader(login = null).send("0030")))
        // a short P_RAND request fails and is answered with no data
        assertEquals("", hex(reader().send("003001")))
        // A proof of 32 zero bytes fails reader proof validation.
        assertEquals("0101", hex(reader().open { ByteArray(32) }))
        val reader = reader()
        reader.open()
        assertEquals("0101", hex(reader.secure("0039")))
        assertEquals("0104", hex(reader.secure("0033")))
        assertEquals("Unlock your device", shadowOf(notifications.allNotifications.last()).contentTitle)
        keyguard.setIsDeviceSecure(false)
        assertEquals("0101", hex(reader.secure("0032")))
        assertEquals("Set a screen lock", shadowOf(notifications.allNotifications.last()).contentTitle)
        // After cancelAll, neither the channel with importance none nor notifications switched off
        // let a new notification through, which the final size of 0 checks.
        notificationManager.cancelAll()
        notificationManager.createNotificationChannel(
            NotificationChannel("unlock-notifications", "off", NotificationManager.IMPORTANCE_NONE)
        )
        assertEquals("0101", hex(reader.secure("0032")))
        notifications.setNotificationsEnabled(false)
        assertArrayEquals(hex("0104"), reader.secure("0033"))
        assertEquals(0, notifications.size())
        // The listener is expected to have seen exactly these five NFC errors, in this order,
        // which is fewer than the failing answers above.
        assertEquals(
            listOf(
                UnlockError.LOCAL_LOGIN_MISSING, UnlockError.READER_PROOF_VALIDATION, UnlockError.UNEXPECTED_COMMAND,
                UnlockError.PHONE_LOCK_MISSING, UnlockError.PHONE_LOCKED
            ).map { UnlockSource.NFC to it },
            results
        )
    }
}

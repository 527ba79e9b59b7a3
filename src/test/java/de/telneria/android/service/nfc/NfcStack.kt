/*
 * Plays Android's NFC side of host card emulation. SecureUnlockNfcService is created and bound
 * once per stack, and transceive sends each APDU as a command message whose replyTo is nfcService,
 * which queues the reply bytes. A reply without data is queued as an empty array, so callers see
 * an empty answer.
 */
package de.telneria.android.service.nfc

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.IMessenger
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Acts as Android's NFC service: binds SecureUnlockNfcService and carries APDUs to it and back. */
class NfcStack {
    private val service = Robolectric.buildService(SecureUnlockNfcService::class.java).create().get()
    private val apduService = Messenger(service.onBind(Intent(HostApduService.SERVICE_INTERFACE)))
    private val answers = LinkedBlockingQueue<ByteArray>()
    private val nfcService = Messenger(object : IMessenger.Stub() {
        override fun send(message: Message) {
            answers += message.data?.getByteArray("data") ?: byteArrayOf()
        }
    })

    fun transceive(apdu: ByteArray): ByteArray {
        apduService.send(Message.obtain(null, HostApduService.MSG_COMMAND_APDU).apply {
            data = Bundle().apply { putByteArray("data", apdu) }
            replyTo = nfcService
        })
        // Up to 200 rounds of idling the main looper and waiting 25 ms each, about five seconds in
        // all, before it gives up with an error.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(25, TimeUnit.MILLISECONDS)?.let { return it }
        }
        error("no answer to ${apdu.size} bytes")
    }
}

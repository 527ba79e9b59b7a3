package de.telneria.android.st2u

import io.reactivex.rxjava3.core.Single

interface ISecureUnlock {

    /**
     * Handles an incoming APDU command.
     *
     * @param command The received APDU command.
     * @return Emits the response APDU to send back to the reader.
     */
    fun handle(command: ByteArray): Single<ByteArray>

}

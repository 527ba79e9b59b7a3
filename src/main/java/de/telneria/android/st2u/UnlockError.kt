package de.telneria.android.st2u

enum class UnlockError {
    /** No error occurred, unlock successful */
    NONE,
    /** After receiving the P-random, a SCRAM packet (secure channel) was expected, but torn or other message was received */
    UNEXPECTED_COMMAND,
    /**
     * The local login object could not be retrieved during unlocking process, possibly caused by:
     * - device is not logged in to kisi
     * - login object not available yet
     */
    LOCAL_LOGIN_MISSING,
    /** It was not possible to proof ownership of secret to reader and therefore the connection was terminated */
    READER_PROOF_VALIDATION,
    /** Fetching certificate for beacon from kisi denied due to a variety of reasons (i.e. not a member for lock, access not active)  */
    CERTIFICATE_FETCH_DENIED,
    /** Phone is locked, but credentials don't allow automatic unlocking. User must unlock phone manually */
    PHONE_LOCKED,
    /** Phone has no lock screen, therefore does not allow automatic unlocking */
    PHONE_LOCK_MISSING
}

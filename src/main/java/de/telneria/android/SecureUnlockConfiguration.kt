package de.telneria.android

import android.content.Context
import de.telneria.android.service.ble.MotionSenseSettings
import de.telneria.android.service.ble.start.MotionSenseStarter
import de.telneria.android.service.ble.unlock.MotionSense
import de.telneria.android.st2u.Login
import de.telneria.android.st2u.UnlockError
import io.reactivex.rxjava3.core.Maybe

/**
 * Object used for configuration of secure unlock library
 */
object SecureUnlockConfiguration {
    internal lateinit var motionSense: MotionSense

    internal var clientId: Int = 0
    internal var fetchLoginCallback: (Int) -> Maybe<Login> = {
        error("Secure unlock configuration is wrong, login fetcher should be provided")
    }
    internal var onUnlockCompleteCallback: (UnlockSource, UnlockError) -> Unit = { _, _ -> }

    /**
     * Initializes secure unlock library
     *
     * @param context context used for the android SDK calls
     * @param clientId client id
     * @param fetchLoginCallback callback used for fetching the Login from src apps
     * @param onUnlockCompleteCallback callback used to inform upper layers about the unlock process
     */
    fun init(
        context: Context,
        clientId: Int,
        fetchLoginCallback: (Int) -> Maybe<Login>,
        onUnlockCompleteCallback: (UnlockSource, UnlockError) -> Unit = { _, _ -> },
    ) {
        this.clientId = clientId
        this.fetchLoginCallback = fetchLoginCallback
        this.onUnlockCompleteCallback = onUnlockCompleteCallback

        MotionSenseSettings.init(context = context.applicationContext)
        MotionSenseStarter.init(context = context.applicationContext)
        motionSense = MotionSense(context = context.applicationContext)
    }
}

/*
 * Exposes two asynchronous boolean device-lock queries as single-value streams.
 */
package de.telneria.android.st2u.device

import io.reactivex.rxjava3.core.Single

interface IDeviceInfoManager {
    val isLocked: Single<Boolean>
    val hasLock: Single<Boolean>
}

/*
 * Resolves string resource ids through the application context, so no shorter-lived context is
 * held.
 */
package de.telneria.android.st2u.device

import android.content.Context

class ResourceProvider(context: Context) : IResourceProvider {
    private val appContext: Context = context.applicationContext

    override fun getString(res: Int): String = appContext.getString(res)
}

/*
 * Resolves an integer resource identifier into its string value.
 */
package de.telneria.android.st2u.device

interface IResourceProvider {
    fun getString(res: Int): String
}

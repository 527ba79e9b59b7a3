package de.telneria.android.st2u

/**
 * Represents a OfflineCertificate entity.
 */
data class OfflineCertificate(val certificate: String)

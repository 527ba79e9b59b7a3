package de.telneria.android.st2u

/**
 * Represents a Login entity.
 */
data class Login(val id: Int,
                 val secret: String,
                 val phoneKey: String,
                 val onlineCertificate: String
)

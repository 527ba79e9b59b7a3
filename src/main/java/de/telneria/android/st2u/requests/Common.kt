package de.telneria.android.st2u.requests

import java.security.SecureRandom

// shared random source
val RANDOM = SecureRandom()

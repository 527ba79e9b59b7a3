/* Stand-in for Stripe's CardBrand, with the brand that the CVC recollection preview shows. */
package com.stripe.android.model

enum class CardBrand {
    Visa,
}

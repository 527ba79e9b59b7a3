package com.stripe.android.paymentsheet.paymentdatacollection.cvcrecollection

import androidx.compose.runtime.Composable
import com.stripe.android.model.CardBrand

// Preview content for the CVC recollection screen.
internal val CvcRecollectionScreenPreview: @Composable () -> Unit = {
    CvcRecollectionScreen(
        last4 = "4242",
        isLivemode = false,
        cvcState = CvcState("", CardBrand.Visa),
    ) { }
}

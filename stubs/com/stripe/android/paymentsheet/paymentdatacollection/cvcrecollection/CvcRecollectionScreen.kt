/*
 * Stand-ins for Stripe's CvcState and CvcRecollectionScreen, internal to Stripe's paymentsheet module
 * and tied to its resources. The screen keeps what it shows in [drawnCvcRecollectionScreens] and
 * draws its top bar's close icon.
 */
package com.stripe.android.paymentsheet.paymentdatacollection.cvcrecollection

import androidx.compose.runtime.Composable
import com.stripe.android.model.CardBrand

internal data class CvcState(val cvc: String, val cardBrand: CardBrand)

internal data class DrawnCvcRecollectionScreen(val last4: String, val isLivemode: Boolean, val cvcState: CvcState)

internal val drawnCvcRecollectionScreens = mutableListOf<DrawnCvcRecollectionScreen>()

@Composable
internal fun CvcRecollectionScreen(
    last4: String,
    isLivemode: Boolean,
    cvcState: CvcState,
    viewActionHandler: () -> Unit,
) {
    /**
     * viewActionHandler is never called here; Stripe's screen calls it on user actions.
     */
    drawnCvcRecollectionScreens += DrawnCvcRecollectionScreen(last4, isLivemode, cvcState)
    CvcRecollectionCloseIcon()
}

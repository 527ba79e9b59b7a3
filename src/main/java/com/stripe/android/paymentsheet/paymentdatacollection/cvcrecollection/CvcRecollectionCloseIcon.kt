package com.stripe.android.paymentsheet.paymentdatacollection.cvcrecollection

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.stripe.android.paymentsheet.R

// Close icon shown in the CVC recollection screen's top bar.
internal val CvcRecollectionCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.stripe_ic_paymentsheet_close),
        contentDescription = null,
    )
}

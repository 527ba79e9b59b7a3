/*
 * Calls the CVC recollection preview as a plain function and checks what it drew.
 * drawnCvcRecollectionScreens and drawnIcons must each hold exactly one entry, since single()
 * throws otherwise. The screen is a Visa one for "4242" with an empty CVC, and the icon is the
 * close icon with no content description.
 */
package com.stripe.android.paymentsheet.paymentdatacollection.cvcrecollection

import androidx.compose.material.drawnIcons
import com.stripe.android.model.CardBrand
import com.stripe.android.paymentsheet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CvcRecollectionPreviewTest {
    @Test
    fun `the preview shows the test mode Visa screen with its close icon`() {
        CvcRecollectionScreenPreview()
        assertEquals(
            DrawnCvcRecollectionScreen("4242", false, CvcState("", CardBrand.Visa)),
            drawnCvcRecollectionScreens.single()
        )
        assertEquals(R.drawable.stripe_ic_paymentsheet_close, drawnIcons.single().painter.drawableId)
        assertNull(drawnIcons.single().contentDescription)
    }
}

/* Stand-in for Jetpack Compose's material Icon: each icon drawn is kept in [drawnIcons], in order. */
package androidx.compose.material

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

class DrawnIcon(val painter: Painter, val contentDescription: String?)

val drawnIcons = mutableListOf<DrawnIcon>()

@Composable
fun Icon(painter: Painter, contentDescription: String?) {
    /**
     * Only records the icon; Compose's Icon draws the painter.
     */
    drawnIcons += DrawnIcon(painter, contentDescription)
}

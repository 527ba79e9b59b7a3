/* Stand-in for Jetpack Compose's painterResource: a painter for a drawable resource. */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

/**
 * Any id gives a painter here, while Compose throws for an id with no resource.
 */
@Composable
fun painterResource(id: Int): Painter = Painter(id)

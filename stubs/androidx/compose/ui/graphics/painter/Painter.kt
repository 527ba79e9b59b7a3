/* Stand-in for Jetpack Compose's Painter: what an icon draws, here the drawable's resource id. */
package androidx.compose.ui.graphics.painter

class Painter(val drawableId: Int)

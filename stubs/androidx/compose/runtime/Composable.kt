/*
 * Stand-in for Jetpack Compose's @Composable. Compose needs its compiler plugin and Android
 * resource merging, so here a composable is a plain function that draws by recording.
 */
package androidx.compose.runtime

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE)
annotation class Composable

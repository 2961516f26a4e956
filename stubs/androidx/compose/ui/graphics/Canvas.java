// Stand-in for Jetpack Compose's Canvas (Google's repository is not reachable): what nodes draw on.
package androidx.compose.ui.graphics;

/**
 * Declares no drawing methods, unlike Compose's Canvas.
 */
public interface Canvas {
}

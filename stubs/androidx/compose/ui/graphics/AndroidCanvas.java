// Stand-in for Jetpack Compose's AndroidCanvas (Google's repository is not reachable):
// a Compose Canvas that draws onto the platform Canvas it holds.
package androidx.compose.ui.graphics;

public class AndroidCanvas implements Canvas {
    public android.graphics.Canvas internalCanvas;
}

// Stand-in for Jetpack Compose's AndroidComposeView (Google's repository is not reachable):
// the View that hosts a tree of LayoutNodes under its root.
package androidx.compose.ui.platform;

import android.content.Context;
import android.view.View;
import androidx.compose.ui.node.LayoutNode;

/**
 * A plain View given its root; Compose's is a ViewGroup making its own.
 */
public class AndroidComposeView extends View {
    private final LayoutNode root;

    public AndroidComposeView(Context context, LayoutNode root) {
        super(context);
        this.root = root;
    }
}

// Stand-in for Jetpack Compose's NodeCoordinator (Google's repository is not reachable):
// holds where its LayoutNode was laid out, in root coordinates.
package androidx.compose.ui.node;

import androidx.compose.ui.geometry.Rect;

public final class NodeCoordinator {
    private final Rect bounds;

    NodeCoordinator(Rect bounds) {
        this.bounds = bounds;
    }

    /**
     * Fixed at construction; Compose computes them from current layout.
     */
    public Rect touchBoundsInRoot() {
        return bounds;
    }
}

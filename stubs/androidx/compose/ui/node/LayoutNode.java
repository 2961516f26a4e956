// Stand-in for Jetpack Compose's LayoutNode (Google's repository is not reachable): a laid-out
// node that, when placed, draws its bounds and its semantics text, then its placed children.
package androidx.compose.ui.node;

import android.graphics.Paint;
import androidx.compose.runtime.collection.MutableVector;
import androidx.compose.ui.CombinedModifier;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.graphics.AndroidCanvas;
import androidx.compose.ui.graphics.Canvas;
import androidx.compose.ui.semantics.SemanticsModifierCore;
import java.util.List;

public final class LayoutNode {
    private final Object measurePolicy;
    private final Object modifier;
    private final NodeCoordinator innerCoordinator;
    private final LayoutNode[] children;
    private boolean isPlaced = true;

    public LayoutNode(Object measurePolicy, Object modifier, Rect bounds, LayoutNode... children) {
        this.measurePolicy = measurePolicy;
        this.modifier = modifier;
        this.innerCoordinator = new NodeCoordinator(bounds);
        this.children = children;
    }

    public void draw$ui_release(Canvas canvas) {
        if (!isPlaced) {
            return;
        }
        // This stub draws an outline of the bounds and the first semantics text onto the platform
        // canvas itself; Compose's LayoutNode draws neither.
        android.graphics.Canvas target = ((AndroidCanvas) canvas).internalCanvas;
        Rect b = innerCoordinator.touchBoundsInRoot();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        target.drawRect(b.left, b.top, b.right, b.bottom, paint);
        String text = textOf(modifier);
        if (text != null) {
            target.drawText(text, b.left, b.bottom, new Paint());
        }
        for (Object child : getZSortedChildren().content) {
            ((LayoutNode) child).draw$ui_release(canvas);
        }
    }

    /**
     * Returns the children in the order they were given, without sorting, unlike Compose, which
     * orders them by zIndex.
     */
    public MutableVector<LayoutNode> getZSortedChildren() {
        return new MutableVector<>(children.clone());
    }

    public Object getMeasurePolicy() {
        return measurePolicy;
    }

    public NodeCoordinator getInnerCoordinator$ui_release() {
        return innerCoordinator;
    }

    private static String textOf(Object modifier) {
        if (modifier instanceof CombinedModifier) {
            String inner = textOf(((CombinedModifier) modifier).inner);
            return inner != null ? inner : textOf(((CombinedModifier) modifier).outer);
        }
        if (modifier instanceof SemanticsModifierCore) {
            Object text = ((SemanticsModifierCore) modifier).semanticsConfiguration.props.get("Text");
            return text instanceof List && !((List<?>) text).isEmpty() ? ((List<?>) text).get(0).toString() : null;
        }
        return null;
    }
}

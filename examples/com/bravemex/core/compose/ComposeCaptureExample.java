/*
 * Builds a small Compose layout tree in which one subtree carries the redaction tag, and draws it
 * through ComposeViewProcessor onto a canvas backed by a bitmap. It then reads the Robolectric
 * canvas history and counts how many recorded rectangles and text origins fall inside the tagged
 * node's bounds. The configuration is the only link between the tag list and the processor, so the
 * tag string on the card node must match it exactly.
 */
package com.bravemex.core.compose;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import androidx.compose.ui.CombinedModifier;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.compose.ui.semantics.SemanticsModifierCore;
import com.bravemex.core.Configuration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/** A Compose screen captured with its card number redacted: mvn -q test -Dtest=ComposeCaptureExample */
@RunWith(RobolectricTestRunner.class)
public class ComposeCaptureExample {
    /**
     * Every node gets a TestTag semantics entry. Nodes given text also get a Text entry, joined to
     * the tag through CombinedModifier; null text leaves the tag alone.
     */
    static LayoutNode node(String tag, String text, Rect bounds, LayoutNode... children) {
        Object modifier = new SemanticsModifierCore("TestTag", tag);
        if (text != null) {
            modifier = new CombinedModifier(modifier, new SemanticsModifierCore("Text", List.of(text)));
        }
        return new LayoutNode(null, modifier, bounds, children);
    }

    @Test
    public void run() throws Exception {
        LayoutNode greeting = node("greeting", "Welcome back", new Rect(10, 10, 190, 40));
        LayoutNode digits = node("digits", "4111 1111 1111 1111", new Rect(20, 60, 180, 80));
        // The digits node lies wholly inside this card, 20..180 across within 10..190 and 60..80
        // down within 50..90, so anything drawn for it would count as inside.
        LayoutNode card = node("card-number", null, new Rect(10, 50, 190, 90), digits);
        LayoutNode root = node("screen", null, new Rect(0, 0, 200, 120), greeting, card);
        Configuration config = new Configuration(true, List.of("card-number"));
        System.out.println("capture on, redaction tags " + config.getRedactionTags());

        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888));
        boolean drawn = new ComposeViewProcessor(config).processDraw(canvas, new AndroidComposeView(RuntimeEnvironment.getApplication(), root));
        System.out.println("processDraw -> " + drawn);

        ShadowCanvas shadow = shadowOf(canvas);
        RectF redacted = ComposeUtils.getLayoutNodeBounds(card);
        // Counts drawings in the redacted area: a rectangle counts only when it lies wholly inside
        // it, and text counts by its drawing origin point alone.
        int inside = 0;
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            RectF r = shadow.getDrawnRect(i).rect;
            System.out.println("drawn bounds " + r.toShortString());
            inside += redacted.contains(r) ? 1 : 0;
        }
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent t = shadow.getDrawnTextEvent(i);
            System.out.println("drawn text \"" + t.text + "\" at " + t.x + "," + t.y);
            inside += redacted.contains(t.x, t.y) ? 1 : 0;
        }
        System.out.println("card-number area " + redacted.toShortString() + ": " + (inside == 0 ? "blank" : inside + " drawings"));
        for (LayoutNode n : new LayoutNode[] {root, greeting, card, digits}) {
            LayoutNodeDescriptor d = ComposeUtils.getNodeDescriptor(n, List.of());
            System.out.println(d.getTag() + " placed again: " + ComposeUtils.isLayoutNodePlaced(n));
        }
    }
}

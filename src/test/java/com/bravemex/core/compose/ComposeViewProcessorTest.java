/*
 * Tests ComposeViewProcessor.processDraw, which draws an AndroidComposeView's LayoutNode tree onto
 * a canvas and leaves out nodes whose test tag is on the configuration's redaction list. The
 * fixture root is 100 by 100 and holds secret, tagged "pin" and holding the text node pin, and
 * title, which shows "Hello". Robolectric's ShadowCanvas records the rects and text drawn, and
 * draw also checks the boolean that processDraw returns.
 */
package com.bravemex.core.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class ComposeViewProcessorTest {
    private final LayoutNode pin = new LayoutNode(null, new SemanticsModifierCore("Text", List.of("1234")), new Rect(12, 12, 48, 20));
    /**
     * pin sits inside secret's bounds as its only child, so hiding secret must hide pin too.
     */
    private final LayoutNode secret = new LayoutNode(null, new SemanticsModifierCore("TestTag", "pin"), new Rect(10, 10, 50, 50), pin);
    private final LayoutNode title = new LayoutNode(null, new SemanticsModifierCore("TestTag", "title", "Text", List.of("Hello")), new Rect(10, 60, 90, 90));
    /**
     * The root bounds match the 100 by 100 bitmap that draw paints on.
     */
    private final View view = new AndroidComposeView(RuntimeEnvironment.getApplication(), new LayoutNode(null, null, new Rect(0, 0, 100, 100), secret, title));

    private ShadowCanvas draw(Configuration config, View view, boolean drawn) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertEquals(drawn, new ComposeViewProcessor(config).processDraw(canvas, view));
        return shadowOf(canvas);
    }

    @Test
    public void drawsTheTreeLeavingOutRedactedNodesThenPlacesThemBack() throws Exception {
        ShadowCanvas drawn = draw(new Configuration(true, List.of("pin")), view, true);
        // With "pin" redacted, secret and its child are skipped, so only the root and title rects
        // are drawn; the second rect's top of 60 is title's.
        assertEquals(2, drawn.getRectPaintHistoryCount());
        assertEquals(60f, drawn.getDrawnRect(1).top, 0);
        assertEquals(1, drawn.getTextHistoryCount());
        assertEquals("Hello", drawn.getDrawnTextEvent(0).text);
        // secret is placed again after the draw, so it is hidden only while drawing.
        assertTrue(ComposeUtils.isLayoutNodePlaced(secret));
        // With no redaction tags all four nodes are drawn: root, secret, pin and title.
        assertEquals(4, draw(new Configuration(true, List.of()), view, true).getRectPaintHistoryCount());
    }

    @Test
    public void aFailedDrawPlacesHiddenNodesBack() throws Exception {
        // This canvas throws on the first drawRect, so processDraw fails partway, returns false
        // and must still place secret back.
        Canvas failing = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                throw new IllegalStateException("draw failed");
            }
        };
        assertFalse(new ComposeViewProcessor(new Configuration(true, List.of("pin"))).processDraw(failing, view));
        assertTrue(ComposeUtils.isLayoutNodePlaced(secret));
    }

    @Test
    public void falseForOtherViewsOrWithCaptureOff() {
        // A plain View is not a compose view, so processDraw returns false; with capture off it
        // returns false and draws nothing at all.
        draw(new Configuration(true, List.of("pin")), new View(RuntimeEnvironment.getApplication()), false);
        assertEquals(0, draw(new Configuration(false, List.of("pin")), view, false).getRectPaintHistoryCount());
    }
}

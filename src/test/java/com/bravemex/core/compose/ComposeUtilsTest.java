/*
 * Tests ComposeUtils on LayoutNode test doubles, each built from a measure policy, a modifier and
 * bounds. The tests cover conversion of bounds to RectF, descriptor fields read from semantics and
 * layout-id modifiers, redaction by test tag, and node names taken from measure policy classes.
 * describe builds a node with the Row policy and "pin" as the only redaction tag, so each case
 * changes just the modifier.
 */
package com.bravemex.core.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import androidx.compose.ui.CombinedModifier;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.semantics.SemanticsModifierCore;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComposeUtilsTest {
    /**
     * A modifier whose toString gives the "LayoutId(id=...)" text that the descriptor id is read
     * from.
     */
    static class LayoutId {
        final String text;

        LayoutId(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * An empty class whose name ends in Kt, which name lookup turns into "Box".
     */
    static class BoxKt {
    }

    private static LayoutNodeDescriptor describe(Object modifier) throws Exception {
        LayoutNode node = new LayoutNode(RowKt.row, modifier, new Rect(1, 2, 3, 4));
        return ComposeUtils.getNodeDescriptor(node, List.of("pin"));
    }

    private static String[] values(LayoutNodeDescriptor d) {
        // Fixed order of name, tag, text and id, so one list comparison checks all four fields.
        return new String[] {d.getNodeName(), d.getTag(), d.getText(), d.getId()};
    }

    @Test
    public void boundsAndDescriptorOfANode() throws Exception {
        // Nested CombinedModifiers give tag "title", text "Hello" (the first of the list) and id
        // "header", taken from "LayoutId(id=header)".
        LayoutNode node = new LayoutNode(RowKt.row, new CombinedModifier(new CombinedModifier(new SemanticsModifierCore("TestTag", "title"),
                new LayoutId("LayoutId(id=header)")), new SemanticsModifierCore("Text", List.of("Hello", "World"))), new Rect(10, 20, 90, 40));
        assertEquals(new RectF(10, 20, 90, 40), ComposeUtils.getLayoutNodeBounds(node));
        LayoutNodeDescriptor d = ComposeUtils.getNodeDescriptor(node, List.of("pin"));
        assertEquals(List.of("Row", "title", "Hello", "header"), List.of(values(d)));
    }

    @Test
    public void textIsTheFirstOfAListOrAStringAndLayoutIdNeedsAValue() throws Exception {
        assertEquals("Hi", describe(new SemanticsModifierCore("EditableText", "Hi")).getText());
        // An empty text list gives "", not an error.
        assertEquals("", describe(new SemanticsModifierCore("Text", List.of())).getText());
        // Both an empty id and a LayoutId with no "id=" part give "".
        assertEquals("", describe(new LayoutId("LayoutId(id=)")).getId());
        assertEquals("", describe(new LayoutId("LayoutId")).getId());
        // Only the first "id=" is cut off, so "a=b" survives whole.
        assertEquals("a=b", describe(new LayoutId("LayoutId(id=a=b)")).getId());
    }

    @Test
    public void aRedactionTagBlanksTheDescriptor() throws Exception {
        // The "pin" tag is on the redaction list, so every field is blanked, the text and the id
        // from the other modifier included.
        LayoutNodeDescriptor d = describe(new CombinedModifier(
                new SemanticsModifierCore("TestTag", "pin", "Text", List.of("1234")), new LayoutId("LayoutId(id=card)")));
        assertTrue(d.isRedacted());
        assertEquals(List.of("", "", "", ""), List.of(values(d)));
    }

    @Test
    public void nameComesFromTheMeasurePolicyClass() throws Exception {
        assertEquals("Row", ComposeUtils.getNameFromMeasurePolicy(RowKt.row.getClass()));
        assertEquals("Box", ComposeUtils.getNameFromMeasurePolicy(BoxKt.class));
        // A class name without the Kt suffix comes back unchanged.
        assertEquals("String", ComposeUtils.getNameFromMeasurePolicy(String.class));
        // A node with a null measure policy is named "Unknown".
        assertEquals("Unknown", ComposeUtils.getMeasurePolicyName(new LayoutNode(null, null, new Rect(0, 0, 0, 0))));
    }
}

/** Compiles to RowKt$1, as a Kotlin file's anonymous measure policy would. */
class RowKt {
    /**
     * An anonymous class inside RowKt, whose class the name lookup turns into "Row".
     */
    static final Object row = new Object() {
    };
}

/*
 * Uses reflection on Jetpack Compose internals so that a LayoutNode tree can be walked, described
 * and drawn onto a plain Android Canvas. The static initializer resolves every class, field and
 * method handle once. If any lookup throws, the error is kept as the unsupported reason and the
 * handles not yet resolved stay null, so callers check isSupported before using the other helpers.
 * From a node, callers read its modifier chain into a LayoutNodeDescriptor, list its children, and
 * clear or set its placed flag around a call that draws the root node.
 */
package com.bravemex.core.compose;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.bravemex.core.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposeUtils {

    /**
     * Resolved handles; each is null when the static initializer failed before reaching its
     * lookup.
     */
    private static final Class<?> androidComposeViewClass;
    private static final Class<?> androidCanvasClass;
    private static final Class<?> semanticsModifierClass;

    private static final Field internalCanvasField;
    private static final Field rootField;
    private static final Field modifierField;
    private static final Field isPlacedField;
    private static final Field outerModifierField;
    private static final Field innerModifierField;
    private static final Field semanticsConfigurationField;
    private static final Field propsField;
    private static final Field leftField;
    private static final Field topField;
    private static final Field rightField;
    private static final Field bottomField;
    private static final Field contentField;

    private static final Method drawMethod;
    private static final Method zSortedChildrenMethod;
    private static final Method measurePolicyMethod;
    private static final Method innerLayoutNodeWrapperMethod;
    private static final Method touchBoundsInRootMethod;

    /**
     * The first Throwable raised while resolving handles, or null when every lookup succeeded;
     * isSupported and getUnsupportedReason both read it.
     */
    private static final Throwable unsupportedReason;

    static {
        // Results go into locals first, so each static final field is assigned exactly once after
        // the try block, whether or not a lookup failed part way.
        Class<?> androidComposeViewClassTemp = null;
        Field rootFieldTemp = null;
        Method drawMethodTemp = null;
        Class<?> androidCanvasClassTemp = null;
        Field internalCanvasFieldTemp = null;

        Class<?> layoutNodeClass = null;
        Class<?> canvasClass = null;
        Class<?> combinedModifierClass = null;
        Field modifierFieldTemp = null;
        Field isPlacedFieldTemp = null;
        Field innerFieldTemp = null;
        Field outerFieldTemp = null;

        Class<?> semanticsModifierCoreClass = null;
        Field semanticsConfigurationFieldTemp = null;
        Field propsFieldTemp = null;

        Class<?> rectClassTemp = null;
        Field leftFieldTemp = null;
        Field topFieldTemp = null;
        Field rightFieldTemp = null;
        Field bottomFieldTemp = null;

        Class<?> mutableVectorClass = null;
        Field mutableVectorContentField = null;
        Method zSortedChildrenMethodTemp = null;
        Method measurePolicyMethodTemp = null;

        Class<?> layoutNodeWrapperClass = null;
        Method innerLayoutNodeWrapperMethodTemp = null;
        Method touchBoundsInRootMethodTemp = null;

        Throwable errorCause = null;
        try {
            androidComposeViewClassTemp = ReflectionUtils.getClass("androidx.compose.ui.platform.AndroidComposeView");
            androidCanvasClassTemp = ReflectionUtils.getClass("androidx.compose.ui.graphics.AndroidCanvas");
            layoutNodeClass = ReflectionUtils.getClass("androidx.compose.ui.node.LayoutNode");
            canvasClass = ReflectionUtils.getClass("androidx.compose.ui.graphics.Canvas");
            combinedModifierClass = ReflectionUtils.getClass("androidx.compose.ui.CombinedModifier");
            semanticsModifierCoreClass = ReflectionUtils.getClass("androidx.compose.ui.semantics.SemanticsModifierCore");
            Class<?> semanticsConfigurationClassTemp = ReflectionUtils.getClass("androidx.compose.ui.semantics.SemanticsConfiguration");
            // The null check means a missing LayoutNodeWrapper class does not fail here;
            // NodeCoordinator is required instead.
            layoutNodeWrapperClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.node.LayoutNodeWrapper");
            if (null == layoutNodeWrapperClass) { // newer Compose versions use NodeCoordinator
                layoutNodeWrapperClass = ReflectionUtils.getClass("androidx.compose.ui.node.NodeCoordinator");
            }
            rectClassTemp = ReflectionUtils.getClass("androidx.compose.ui.geometry.Rect");
            mutableVectorClass = ReflectionUtils.getClass("androidx.compose.runtime.collection.MutableVector");
            rootFieldTemp = ReflectionUtils.getField(androidComposeViewClassTemp, "root");
            internalCanvasFieldTemp = ReflectionUtils.getField(androidCanvasClassTemp, "internalCanvas");
            // getAndroidCanvas writes internalCanvas, so access checks are turned off for it.
            internalCanvasFieldTemp.setAccessible(true);
            modifierFieldTemp = ReflectionUtils.getField(layoutNodeClass, "modifier");
            isPlacedFieldTemp = ReflectionUtils.getField(layoutNodeClass, "isPlaced");
            // isPlaced is read by isLayoutNodePlaced and written by redactNode and unredactNode,
            // so it needs the same access.
            isPlacedFieldTemp.setAccessible(true);
            outerFieldTemp = ReflectionUtils.getField(combinedModifierClass, "outer");
            innerFieldTemp = ReflectionUtils.getField(combinedModifierClass, "inner");
            semanticsConfigurationFieldTemp = ReflectionUtils.getField(semanticsModifierCoreClass, "semanticsConfiguration");
            propsFieldTemp = ReflectionUtils.getField(semanticsConfigurationClassTemp, "props");
            topFieldTemp = ReflectionUtils.getField(rectClassTemp, "top");
            leftFieldTemp = ReflectionUtils.getField(rectClassTemp, "left");
            bottomFieldTemp = ReflectionUtils.getField(rectClassTemp, "bottom");
            rightFieldTemp = ReflectionUtils.getField(rectClassTemp, "right");
            mutableVectorContentField = ReflectionUtils.getField(mutableVectorClass, "content");
            // draw$ui_release takes a Compose Canvas, so the lookup uses canvasClass as the
            // parameter type rather than android.graphics.Canvas.
            drawMethodTemp = ReflectionUtils.getMethod(layoutNodeClass, "draw$ui_release", canvasClass);
            zSortedChildrenMethodTemp = ReflectionUtils.getMethod(layoutNodeClass, "getZSortedChildren");
            measurePolicyMethodTemp = ReflectionUtils.getMethod(layoutNodeClass, "getMeasurePolicy");
            innerLayoutNodeWrapperMethodTemp = ReflectionUtils.maybeGetMethod(layoutNodeClass, "getInnerLayoutNodeWrapper$ui_release");
            if (null == innerLayoutNodeWrapperMethodTemp) { // fall back to the coordinator-based accessor
                innerLayoutNodeWrapperMethodTemp = ReflectionUtils.getMethod(layoutNodeClass, "getInnerCoordinator$ui_release");
            }
            // Looked up on whichever of the wrapper or coordinator classes was found above, to
            // match the object returned by the inner wrapper accessor.
            touchBoundsInRootMethodTemp = ReflectionUtils.getMethod(layoutNodeWrapperClass, "touchBoundsInRoot");
        } catch (Throwable e) {
            errorCause = e;
        }

        unsupportedReason = errorCause;

        androidComposeViewClass = androidComposeViewClassTemp;
        androidCanvasClass = androidCanvasClassTemp;
        semanticsModifierClass = semanticsModifierCoreClass;

        internalCanvasField = internalCanvasFieldTemp;
        rootField = rootFieldTemp;
        modifierField = modifierFieldTemp;
        isPlacedField = isPlacedFieldTemp;
        outerModifierField = outerFieldTemp;
        innerModifierField = innerFieldTemp;
        semanticsConfigurationField = semanticsConfigurationFieldTemp;
        propsField = propsFieldTemp;
        leftField = leftFieldTemp;
        topField = topFieldTemp;
        rightField = rightFieldTemp;
        bottomField = bottomFieldTemp;
        contentField = mutableVectorContentField;

        drawMethod = drawMethodTemp;
        zSortedChildrenMethod = zSortedChildrenMethodTemp;
        measurePolicyMethod = measurePolicyMethodTemp;
        innerLayoutNodeWrapperMethod = innerLayoutNodeWrapperMethodTemp;
        touchBoundsInRootMethod = touchBoundsInRootMethodTemp;
    }

    /**
     * Invokes the node's internal draw method with a Compose canvas, such as the one built by
     * getAndroidCanvas.
     */
    protected static void drawToCanvas(Object node, Object canvas) throws IllegalAccessException, InvocationTargetException {
        drawMethod.invoke(node, canvas);
    }

    /**
     * Builds a new Compose AndroidCanvas through its no-argument constructor and stores the given
     * Android Canvas in its internalCanvas field. Compose drawing calls can then target the given
     * canvas.
     */
    protected static Object getAndroidCanvas(Canvas canvas) throws IllegalAccessException, InstantiationException {
        Object androidCanvas = androidCanvasClass.newInstance();
        internalCanvasField.set(androidCanvas, canvas);
        return androidCanvas;
    }

    /**
     * LayoutNode's children are stored using the MutableVector class.
     * This method returns the children iterating in the z-sorted order (from highest to lowest).
     */
    protected static List<Object> getChildrenNodes(Object node) throws IllegalAccessException, InvocationTargetException {
        List<Object> result = new ArrayList<>();
        Object zSortedChildren = zSortedChildrenMethod.invoke(node);
        // A null vector, or a content value that is not an Object array, gives an empty list.
        if (zSortedChildren != null) {
            Object records = contentField.get(zSortedChildren);
            if (records instanceof Object[]) {
                Object[] children = (Object[]) records;
                // Reading the backing array from the end reverses its stored order, and null slots
                // are skipped. For example, content [A, B, null] gives [B, A].
                for (int i = children.length - 1; i >= 0; --i) {
                    Object child = children[i];
                    if (child != null) {
                        result.add(child);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the inner half of a CombinedModifier. On any other modifier type, Field.get throws
     * IllegalArgumentException, which is how getNodeDescriptor's loop ends.
     */
    protected static Object getInnerModifier(Object modifier) throws IllegalAccessException {
        return innerModifierField.get(modifier);
    }

    /**
     * Asks the node's inner wrapper or coordinator for its touch bounds in root coordinates and
     * copies the Compose Rect's four float fields into a RectF. For example, a Rect of left 10,
     * top 20, right 110, bottom 70 gives the same RectF. A null rect, or any null side, gives an
     * empty RectF with all sides 0.
     */
    public static RectF getLayoutNodeBounds(Object node) throws InvocationTargetException, IllegalAccessException {
        Object layoutNodeWrapper = innerLayoutNodeWrapperMethod.invoke(node);
        Object rect = touchBoundsInRootMethod.invoke(layoutNodeWrapper);

        if (rect != null) {
            Float left = (Float) leftField.get(rect);
            Float top = (Float) topField.get(rect);
            Float right = (Float) rightField.get(rect);
            Float bottom = (Float) bottomField.get(rect);

            if (null != left && null != top && null != right && null != bottom) {
                return new RectF(left, top, right, bottom);
            }
        }

        return new RectF();
    }

    /**
     * Names the node after the class of its measure policy: a null policy gives "Unknown",
     * otherwise getNameFromMeasurePolicy trims the class name.
     */
    protected static String getMeasurePolicyName(Object node) throws InvocationTargetException, IllegalAccessException {
        Object measurePolicy = measurePolicyMethod.invoke(node);

        if (measurePolicy == null) {
            return "Unknown";
        } else {
            return getNameFromMeasurePolicy(measurePolicy.getClass());
        }
    }

    protected static Object getModifier(Object node) throws IllegalAccessException {
        return modifierField.get(node);
    }

    /**
     * Returns null for a null node. Otherwise it walks the modifier chain outward: each pass feeds
     * the current modifier and its inner half to updateNodeDescriptor, then moves to the outer
     * half. For Combined(outer=A, inner=B), pass one reads the combined modifier (no effect) and
     * B, then moves to A. Pass two reads A, and getInnerModifier(A) throws, which ends the walk. A
     * null modifier also ends it through the catch. A redaction match stops the loop early.
     */
    protected static LayoutNodeDescriptor getNodeDescriptor(Object node, List<Object> redactionTags) throws IllegalAccessException, InvocationTargetException {
        if (node == null) {
            return null;
        }

        String measurePolicy = getMeasurePolicyName(node);
        LayoutNodeDescriptor semantics = new LayoutNodeDescriptor(measurePolicy);
        Object modifier = getModifier(node);
        boolean redacted = false;
        try {
            while (!redacted) {
                updateNodeDescriptor(semantics, modifier, redactionTags);
                updateNodeDescriptor(semantics, getInnerModifier(modifier), redactionTags);
                modifier = getOuterModifier(modifier);
                redacted = semantics.isRedacted();
            }
        } catch (Throwable e) {
            // the modifier chain ends when a modifier is not a CombinedModifier
        }

        return semantics;
    }

    protected static Object getOuterModifier(Object modifier) throws IllegalAccessException {
        return outerModifierField.get(modifier);
    }

    protected static Object getRootNode(View view) throws IllegalAccessException {
        return rootField.get(view);
    }

    /**
     * Requires the exact SemanticsModifierCore class, not a subclass, compared with equals. The
     * props map is returned only when it is a HashMap; any other modifier or props type gives
     * null.
     */
    protected static HashMap<?, ?> getSemanticProperties(Object modifier) throws IllegalAccessException {
        if (!modifier.getClass().equals(semanticsModifierClass)) {
            return null;
        }
        Object semanticsConfiguration = semanticsConfigurationField.get(modifier);
        Object props = propsField.get(semanticsConfiguration);
        if (props instanceof HashMap<?, ?>) {
            return (HashMap<?, ?>) props;
        }
        return null;
    }

    protected static Throwable getUnsupportedReason() {
        return unsupportedReason;
    }

    /**
     * Exact class comparison, so a subclass of AndroidComposeView returns false.
     */
    protected static Boolean isAndroidComposeView(View view) {
        return view.getClass().equals(androidComposeViewClass);
    }

    protected static Boolean isLayoutNodePlaced(Object node) throws IllegalAccessException {
        return isPlacedField.getBoolean(node);
    }

    public static boolean isSupported() {
        return null == unsupportedReason;
    }

    /**
     * Clears the node's placed flag and appends the node to the caller's list; that list is what
     * later unredactNode calls walk to set the flag back.
     */
    protected static void redactNode(Object node, List<Object> redactedNodes) throws IllegalAccessException {
        isPlacedField.set(node, false);
        redactedNodes.add(node);
    }

    protected static void unredactNode(Object node) throws IllegalAccessException {
        isPlacedField.set(node, true);
    }

    /**
     * Semantics properties take priority. Only a modifier without them whose class name contains
     * LayoutId is read as a layout id, parsed from its toString text. Any other modifier changes
     * nothing.
     */
    protected static void updateNodeDescriptor(LayoutNodeDescriptor semantics, Object modifier, List<Object> redactionTags) throws IllegalAccessException {
        HashMap<?, ?> props = getSemanticProperties(modifier);
        if (props != null) {
            updateNodeDescriptorSemantics(semantics, props, redactionTags);
        } else if (modifier.getClass().getName().contains("LayoutId")) {
            updateNodeDescriptorLayoutId(semantics, modifier.toString());
        }
    }

    /**
     * Takes the text between the first '=' and the last character. For "Id(k=header)", start is 5
     * and end is 11, giving "header". Without an '=', indexOf gives -1 and start becomes 0, so
     * nothing is set. An empty value such as "k=)" fails start < end and is also ignored.
     */
    protected static void updateNodeDescriptorLayoutId(LayoutNodeDescriptor semantics, String modifierValue) {
        int startIndex = modifierValue.indexOf("=") + 1;
        int endIndex = modifierValue.length() - 1;

        if (startIndex > 0 && startIndex < endIndex) {
            semantics.setLayoutId(modifierValue.substring(startIndex, endIndex));
        }
    }

    /**
     * Keys are matched by the suffix of their toString. A TestTag entry sets the tag, and it
     * redacts the descriptor when any redaction tag equals the value via equals. Because redact
     * blanks the fields and blocks later setters, entries met after a match cannot refill them. A
     * Text entry takes the first element of a non-empty collection, or the string itself; empty
     * collections and other types are ignored.
     */
    protected static void updateNodeDescriptorSemantics(LayoutNodeDescriptor semantics, HashMap<?, ?> props, List<Object> redactionTags) {
        for (Map.Entry<?, ?> entry : props.entrySet()) {
            if (entry.getKey().toString().endsWith("TestTag")) {
                semantics.setTestTag(entry.getValue().toString());
                for (Object e : redactionTags) {
                    if (e.equals(entry.getValue())) {
                        semantics.redact();
                    }
                }
            }
            if (entry.getKey().toString().endsWith("Text")) {
                Object data = entry.getValue();
                if (data instanceof Collection<?>) {
                    Collection<?> collection = (Collection<?>) data;
                    if (!collection.isEmpty()) {
                        semantics.setText(collection.iterator().next().toString());
                    }
                } else if (data instanceof String) {
                    semantics.setText((String) data);
                }
            }
        }
    }

    /**
     * Uses the class's simple name. When that is empty, it takes the part of the full name between
     * the last '.' and the first '$', then strips a trailing "Kt". For example, "a.b.RowKt$x$1"
     * gives start 3 and end 9, so "RowKt" becomes "Row". When the full name has no '$', end is -1,
     * the check fails, and the empty simple name is returned.
     */
    protected static String getNameFromMeasurePolicy(Class<?> clazz) {
        if (clazz == null) {
            return "";
        }
        String simpleName = clazz.getSimpleName();
        if (simpleName.isEmpty()) {
            String name = clazz.getName();
            int startIndex = name.lastIndexOf('.');
            int endIndex = name.indexOf('$');
            if (startIndex < endIndex) {
                simpleName = name.substring(startIndex + 1, endIndex);
            }
        }
        return simpleName.endsWith("Kt") ? simpleName.substring(0, simpleName.length() - 2) : simpleName;
    }
}

/*
 * Draws an AndroidComposeView onto a given Canvas while hiding nodes whose test tag equals a
 * configured redaction tag. processDraw walks the node tree breadth first from the root. It clears
 * the placed flag of each placed node whose descriptor is redacted, without visiting that node's
 * children, and then draws the root through ComposeUtils. Afterwards unredactPending sets the flag
 * back on every node in redactedNodes, on success and on failure alike.
 */
package com.bravemex.core.compose;

import android.graphics.Canvas;
import android.view.View;

import com.bravemex.core.Configuration;
import com.bravemex.core.Logger;
import com.bravemex.core.util.logging.TaggedLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ComposeViewProcessor {

    /**
     * True only when the configuration enables Compose capture and reflection setup succeeded; it
     * is fixed at construction.
     */
    private final boolean enabled;
    private final List<Object> redactionTags;
    private final TaggedLogger logger = new TaggedLogger(getClass().getSimpleName());

    private List<Object> redactedNodes = new ArrayList<>();

    public ComposeViewProcessor(Configuration config) {
        enabled = config.isJetpackComposeEnabled() && ComposeUtils.isSupported();
        redactionTags = config.getRedactionTags();

        if (config.isJetpackComposeEnabled() && !ComposeUtils.isSupported()) {
            logger.error("Jetpack Compose view capture is not supported", ComposeUtils.getUnsupportedReason());
            Logger.e("BraveMex", "Jetpack Compose view capture is not supported");
        }
    }

    /**
     * Each node is restored in its own try, so one failure does not leave the others hidden. The
     * list is then replaced, so a node is never restored by a later call.
     */
    private void unredactPending() {
        for (Object layoutNode : redactedNodes) {
            if (null != layoutNode) {
                try {
                    ComposeUtils.unredactNode(layoutNode);
                } catch (Throwable e) {
                    logger.error("Failed to place node", e);
                }
            }
        }
        redactedNodes = new ArrayList<>();
    }

    /**
     * Returns true only for an AndroidComposeView that was drawn without error. False means either
     * this path did not handle the view or the capture failed.
     */
    public boolean processDraw(Canvas canvas, View view) {
        if (enabled && ComposeUtils.isAndroidComposeView(view)) {
            try {
                Object androidCanvas = ComposeUtils.getAndroidCanvas(canvas);
                Object rootNode = ComposeUtils.getRootNode(view);

                Queue<Object> queue = new LinkedList<>();
                // With no redaction tags the queue stays empty, so no node is described or hidden
                // and only the draw runs.
                if (null != redactionTags && !redactionTags.isEmpty()) {
                    queue.add(rootNode);
                }
                while (!queue.isEmpty()) {
                    Object childNode = queue.poll();
                    // Unplaced nodes are never hidden, but their children are still queued; the
                    // children of a hidden node are not visited.
                    if (ComposeUtils.isLayoutNodePlaced(childNode) && isNodeRedacted(childNode)) {
                        ComposeUtils.redactNode(childNode, redactedNodes);
                    } else {
                        queue.addAll(ComposeUtils.getChildrenNodes(childNode));
                    }
                }

                ComposeUtils.drawToCanvas(rootNode, androidCanvas);
            } catch (Throwable e) {
                // On failure, nodes already hidden are placed back at once.
                logger.error("Failed to capture AndroidComposeView", e);
                unredactPending();
                return false;
            }

            unredactPending();
            return true;
        }
        return false;
    }

    private boolean isNodeRedacted(Object layoutNode) throws IllegalAccessException, InvocationTargetException {
        LayoutNodeDescriptor nodeDescriptor = ComposeUtils.getNodeDescriptor(layoutNode, redactionTags);
        return nodeDescriptor.isRedacted();
    }
}

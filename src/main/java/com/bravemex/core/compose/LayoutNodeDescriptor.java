/*
 * Holds what the modifier chain reveals about one layout node: its measure-policy name, test tag,
 * text and layout id. All of these start empty except the name. Once redact is called, every field
 * is blanked and each setter becomes a no-op, so a redacted descriptor stays empty however many
 * more modifiers are read.
 */
package com.bravemex.core.compose;

public class LayoutNodeDescriptor {

    private String layoutId;
    private String nodeName;
    private boolean redacted;
    private String testTag;
    private String text;

    public LayoutNodeDescriptor(String nodeName) {
        this.nodeName = nodeName;
        this.testTag = "";
        this.text = "";
        this.layoutId = "";
        this.redacted = false;
    }

    public String getId() {
        return layoutId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getTag() {
        return testTag;
    }

    public String getText() {
        return text;
    }

    public boolean isRedacted() {
        return redacted;
    }

    /**
     * Nothing sets redacted back to false, so this cannot be undone for the instance.
     */
    protected void redact() {
        redacted = true;
        testTag = "";
        text = "";
        layoutId = "";
        nodeName = "";
    }

    public void setLayoutId(String id) {
        if (!redacted) {
            layoutId = id;
        }
    }

    public void setTestTag(String tag) {
        if (!redacted) {
            testTag = tag;
        }
    }

    public void setText(String text) {
        if (!redacted) {
            this.text = text;
        }
    }
}

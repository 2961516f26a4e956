package com.bravemex.core;

import java.util.List;

/**
 * Capture settings: whether Jetpack Compose views are captured, and the test tags whose nodes are
 * left out of a capture.
 */
public class Configuration {

    private final boolean jetpackComposeEnabled;
    /**
     * redactionTags is kept as passed, not copied, so later changes to that list show through.
     */
    private final List<Object> redactionTags;

    public Configuration(boolean jetpackComposeEnabled, List<Object> redactionTags) {
        this.jetpackComposeEnabled = jetpackComposeEnabled;
        this.redactionTags = redactionTags;
    }

    public boolean isJetpackComposeEnabled() {
        return jetpackComposeEnabled;
    }

    public List<Object> getRedactionTags() {
        return redactionTags;
    }
}

/*
 * Wraps one tip text, set once in the constructor and never changed; a null text is kept as is.
 */
package com.dordavia.sling.model.catalogue;

/**
 * One tip of the walkthrough row shown until the user starts a topic.
 */
public class SecondWalkthroughItem {
    private final String text;

    public SecondWalkthroughItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

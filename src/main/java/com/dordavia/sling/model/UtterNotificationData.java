/*
 * Holds three immutable values: all three strings are final and set once in the constructor with
 * no checks, so any of them may be null.
 */
package com.dordavia.sling.model;

/**
 * A local notification: its title, text and the link it opens.
 */
public class UtterNotificationData {
    private final String title;
    private final String text;
    private final String link;

    public UtterNotificationData(String title, String text, String link) {
        this.title = title;
        this.text = text;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}

/*
 * A single callback through which a screen and its hosted fragment exchange coded events with
 * optional data.
 */
package com.dordavia.sling.ui;

/**
 * Callback from a screen to the fragment it hosts (and back). Code 101 carries the chat
 * connection state as a Boolean; the live chat screen sends its own codes with optional data.
 */
public interface CatalogueEventListener {
	void onEvent(int code, Object data);
}

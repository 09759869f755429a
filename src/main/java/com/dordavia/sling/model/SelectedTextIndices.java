/*
 * Holds a start and end offset pair, set once in the constructor and never changed.
 */
package com.dordavia.sling.model;

/**
 * A range of characters, start inclusive and end exclusive.
 */
public class SelectedTextIndices {

	private int start;
	private int end;

	public SelectedTextIndices(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}

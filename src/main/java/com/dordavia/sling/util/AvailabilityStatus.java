/*
 * Lists five availability states, including a session state and an error state.
 */
package com.dordavia.sling.util;

public enum AvailabilityStatus {
	UNAVAILABLE, AVAILABLE, IN_SESSION, OFFLINE, ERROR
}

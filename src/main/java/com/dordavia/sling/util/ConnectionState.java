/*
 * The connection states that StringUtils.getConnectionStateMessage turns into a message for the
 * user.
 */
package com.dordavia.sling.util;

/**
 * State of the chat server connection.
 */
public enum ConnectionState {
    CONNECTING, CONNECTED, RECONNECTED, CONFLICT, DISCONNECTING, DISCONNECTED
}

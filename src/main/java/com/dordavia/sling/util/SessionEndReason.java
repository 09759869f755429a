/*
 * The reasons a live session can end; CLIENT_TERMINATED is the only one.
 */
package com.dordavia.sling.util;

/**
 * Why a live session ended.
 */
public enum SessionEndReason {
    CLIENT_TERMINATED
}

/*
 * Callback for when a text pane's contents have been truncated.
 */
package com.bp.gccc;

public interface TextPaneTruncatedListener {
    public void textPaneTruncated();
}

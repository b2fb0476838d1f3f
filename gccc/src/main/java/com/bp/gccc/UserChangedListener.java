/*
 * Callback that receives a User whose details have changed.
 */
package com.bp.gccc;

public interface UserChangedListener {
    public void userChanged(User u);
}

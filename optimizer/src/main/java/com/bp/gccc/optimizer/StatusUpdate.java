/*
 * Takes progress messages, as text, from a running optimization.
 */
package com.bp.gccc.optimizer;

public interface StatusUpdate {

    public void setStatus(String message);

}

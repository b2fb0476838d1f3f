package com.bp.gccc;

/**
 * PresenceListener interface.<br>
 * Use this interface to be informed of changes in a user's presence.
 */
public interface PresenceListener
{
    /**
     * presence change event method
     * 
     * @param user
     *            user involved in this event
     * @param online
     *            event type, true=user comes online, false=user goes offline
     */
    public void userOnline(User user, boolean online);
}

/*
 * Callbacks through which the chat connection reports to its user interface: connection state,
 * who-query results, channel membership and messages, private messages, status text and raw
 * traffic, server limits, photo locks, and additions to or removals from the buddy, IM hot and hot
 * lists. It declares methods only, and each implementer decides how to show them.
 */
package com.bp.gccc;

import javax.swing.tree.TreeNode;

public interface GUIInterface {
  
  void setConnected(boolean isConnected);
  void whoResponse(User user);
  void whoFinished();
  void addUserToChannel(String channelName, User user);
  void addMemberChannel(Channel channel);
  void addMessageToChannel(String channelName, String nick, String message);
  void privateMessage(User user, String message);
  void setChannelsList(TreeNode nodes);
  void showErrorMessage(String message);
  void channelJoined(Channel channel);
  void userJoined(String channelName, User user);
  void userParted(String channelName, User user);
  void propertiesLoaded();
  void setStatus(String text);
  void incoming(String message);
  void outgoing(String message);
  void channelFull();
  void sendNoticeToChannelWindow(String text);
  void maxChannelsJoined();
  void paidMembersChannel();
  void addUserToBuddyList(User user);
  void addUserToIMHotList(User user);
  void addUserToHotList(User user);
  void removeUserFromBuddyList(User user);
  void removeUserFromIMHotList(User user);
  void removeUserFromHotList(User user);
  void setPrivatePhotosLocked(User user, boolean locked);
  
}

/*
 * Operations a chat backend provides: session start and end, channel membership and listing,
 * sending to channels or users, and user lookup. Every method except getUser returns void.
 */
package com.bp.gccc;

public interface ComInterface
{
	public void connect();
	public void disconnect();
	public void requestUserList(Channel channel);
	public void sendChannelMessage(Channel channel, String message);
	public void sendPrivateMessage(String nickname, String message);
	public void partChannel(Channel channel);
	public void joinChannel(Channel channel);
	public void queryUser(String nickname);
	public User getUser(String name);
	public void setBio();
	public void reloadChannels();
  public void sendDirectMessage(String message);
  public void getMemberChannels();
}

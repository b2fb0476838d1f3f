/*
 * Serializable, read-only record of one channel report. All values are set by the constructor and
 * returned as stored, so the dates and user list are the same objects the caller passed in.
 */
package com.bp.gccc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class is used to store a channel report.
 */

public class ChannelReport implements Serializable
{
	private String channel;
	private ArrayList usersAtStart;
	private String comments;
	private Date start;
	private Date end;
	private String log;

	public ChannelReport(String channel, Date start, Date end, String comments, String log, ArrayList usersAtStart)
	{
		this.channel = channel;
		this.start = start;
		this.end = end;
		this.comments = comments;
		this.log = log;
		this.usersAtStart = usersAtStart;
	}

	public String getChannel()
	{
		return channel;
	}

	public String getComments()
	{
		return comments;
	}

	public String getLog()
	{
		return log;
	}

	public Date getStart()
	{
		return start;
	}

	public Date getEnd()
	{
		return end;
	}

	public ArrayList getUsersAtStart()
	{
		return usersAtStart;
	}
}

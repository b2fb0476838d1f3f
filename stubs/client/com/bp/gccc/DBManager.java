package com.bp.gccc;

/**
 * Stand-in for the outreach volunteers' sign-in service, which cannot be had: it knows no
 * volunteer and refuses every sign-in.
 */
public class DBManager
{
	public static VACUser getUser(String userName)
	{
		return null;
	}
}

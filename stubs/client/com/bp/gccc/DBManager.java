// STAND-IN for the outreach volunteers' sign-in service (not the real service): it refuses every sign-in.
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

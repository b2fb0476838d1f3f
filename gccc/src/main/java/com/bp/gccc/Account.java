package com.bp.gccc;

/**
 * A gay.com login: member name, website password, the chat password the website hands out and
 * the member's image.
 */
public class Account
{
	private String login;
	private String password;
	private String ircPassword;
	private String image;

	/**
	 * Only login and password are set here. The chat password and image stay null until their
	 * setters run.
	 */
	public Account(String login, String password)
	{
		this.login = login;
		this.password = password;
	}

	public String getLogin()
	{
		return login;
	}

	public String getPassword()
	{
		return password;
	}

	public String getIrcPassword()
	{
		return ircPassword;
	}

	public void setIrcPassword(String ircPassword)
	{
		this.ircPassword = ircPassword;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	/**
	 * Wherever an Account is listed, the login is its display text.
	 */
	public String toString()
	{
		return login;
	}
}

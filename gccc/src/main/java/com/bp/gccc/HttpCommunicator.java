/*
 * Wraps the website's HTTP pages for the client. The two-argument constructor logs in and keeps
 * the returned cookie, chat password and image. Every later request made through open sends that
 * cookie, while an instance from the no-argument constructor sends none. getPage is the common
 * path for most calls: it returns the body decoded as UTF-8, or null after printing any exception.
 */
package com.bp.gccc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Talks to the gay.com website at http://VariableStore.hostName: logs in, keeps the session
 * cookie and fetches the chat password, settings, profiles and pictures.
 */
public class HttpCommunicator
{
	private String cookie;
	private String password;
	private String image;

	/** For calls that need no session, such as getNewPassword. */
	public HttpCommunicator()
	{
	}

	/**
	 * Logs into the website. A refused login leaves getPassword null.
	 */
	public HttpCommunicator(String login, String password)
	{
		try
		{
			// Name and password are URL-encoded, and only an HTTP 200 reply counts as logged in.
			HttpURLConnection con = open(site() + "/login?name=" + encode(login) + "&password=" + encode(password));
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				cookie = con.getHeaderField("Set-Cookie");
				Properties prop = new Properties();
				// The body is read as a properties file whose "password" and "image" keys fill the
				// fields; a missing key leaves its field null.
				prop.load(new ByteArrayInputStream(read(con.getInputStream())));
				this.password = prop.getProperty("password");
				this.image = prop.getProperty("image");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public String getPassword()
	{
		return password;
	}

	public String getImage()
	{
		return image;
	}

	public String getConfig()
	{
		return getPage(site() + "/config");
	}

	public String getNewPassword(String oldPassword)
	{
		return getPage(site() + "/newpassword?password=" + encode(oldPassword)).trim();
	}

	public String getProfile(String nick)
	{
		return getPage(VariableStore.profileInfoPrefix + encode(nick));
	}

	/**
	 * Returns the body of the page as text, or null when it cannot be fetched.
	 */
	public String getPage(String url)
	{
		try
		{
			return new String(read(open(url).getInputStream()), "UTF-8");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves the file in the user's folder under the profile's photos.
	 */
	public void downloadFile(String url, User user, String filename)
	{
		try
		{
			// Files go under the working directory in profile/photos/ followed by the nick made
			// file-safe. mkdirs creates any missing folders, and an existing file of the same name
			// is overwritten.
			File folder = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
			                       File.separator + "photos" + File.separator + IOManager.makeLegalFileName(user.getNick()));
			folder.mkdirs();
			byte[] bytes = read(open(url).getInputStream());
			FileOutputStream out = new FileOutputStream(new File(folder, filename));
			out.write(bytes);
			out.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void acceptPrivatePhotoRequest(User user)
	{
		// The reply body of these requests is read and discarded.
		getPage(site() + "/privates?action=unlock&name=" + encode(user.getNick()));
	}

	public void declinePrivatePhotoRequest(User user)
	{
		getPage(site() + "/privates?action=decline&name=" + encode(user.getNick()));
	}

	public void lockPrivatePhotos(User user)
	{
		getPage(site() + "/privates?action=lock&name=" + encode(user.getNick()));
	}

	public void addToList(User user, String list)
	{
		getPage(site() + "/lists?action=add&list=" + list + "&name=" + encode(user.getNick()));
	}

	public void removeFromList(User user, String list)
	{
		getPage(site() + "/lists?action=remove&list=" + list + "&name=" + encode(user.getNick()));
	}

	private static String site()
	{
		// Built anew on each call, so a host name set from the command line is used.
		return "http://" + VariableStore.hostName;
	}

	private static String encode(String text)
	{
		try
		{
			// Falls back to the raw text if encoding fails.
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (Exception ex)
		{
			return text;
		}
	}

	private HttpURLConnection open(String url) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Sends the session cookie when there is one.
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		return con;
	}

	private static byte[] read(InputStream in) throws Exception
	{
		// Reads the whole body into memory and closes the stream.
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}
}

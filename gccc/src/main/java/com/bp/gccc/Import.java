/*
 * Migrates one user's settings from a settings.dat properties file under the working directory
 * into LocalDBManager and User records. List-valued keys are split on '|', and two wildcard lists
 * get built-in defaults when they are absent. Those list keys are then dropped from the properties
 * before the properties are saved. Friend and banned names become flagged User records, user
 * actions are re-encoded with tabs, and each file in the user's comments folder sets that user's
 * comment.
 */
package com.bp.gccc;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Import {
	
	
	/**
	 * StringTokenizer treats each '|' as its own delimiter and drops empty tokens, so "a|||b" and
	 * "a|b" both give [a, b]; a null string adds nothing.
	 */
	private static void parseList(Vector list, String string) {
		if (string != null) {
			StringTokenizer tokenizer = new StringTokenizer(string, "|||", false);

			while (tokenizer.hasMoreTokens()) {
				String str = tokenizer.nextToken();

				list.addElement(str);
			}
		}
	}
	
	public static void importSettings(String username) {
		System.out.println("importing settings...");
		Properties properties;

		properties = new Properties();

		Vector bioWildcards = new Vector();
		Vector nickWildcards = new Vector();
		Vector favourites = new Vector();
		Vector msgWildcards = new Vector();
		Vector blockedUsers = new Vector();
		Vector highlights = new Vector();
		Vector friends = new Vector();
		Vector userActions = new Vector();

		// If the file cannot be read, the properties stay empty, so every list below falls back to
		// its default or to nothing.
		try {
			FileInputStream in = new FileInputStream(System.getProperty("user.dir") + java.io.File.separator + username +
			    java.io.File.separator + "settings.dat");
			properties.load(in);
			in.close();
		} catch (Exception ex) {
			System.out.println("properties not loaded");
		}

		String listString = properties.getProperty("bioWildcards");
		if (listString == null || listString.length() == 0) {
			listString = ".*geocities.*|||.*ge0cities.*|||.*ratefun.*|||.*geocities.*|||.*ripod.*";
		}
		parseList(bioWildcards, listString);

		listString = properties.getProperty("nickWildcards");
		if (listString == null || listString.length() == 0) {
			listString = "";
		}
		parseList(nickWildcards, listString);

		listString = properties.getProperty("favourites");
		if (listString == null || listString.length() == 0) {
			listString = "";
		}
		parseList(favourites, listString);

		listString = properties.getProperty("msgWildcards");
		if (listString == null || listString.length() == 0) {
			listString = ".*ge0cities.*|||.*geocities.*|||.*hornyjock.*|||.*tripod.*|||.*videos\\.com.*|||.*films\\.com.*";
		}
		parseList(msgWildcards, listString);

		// Banned names have no default; a missing key yields an empty list.
		listString = properties.getProperty("bannedUsers");
		parseList(blockedUsers, listString);

		//friends
		listString = properties.getProperty("friends");
		parseList(friends, listString);

		//hilights
		listString = properties.getProperty("highlights");
		parseList(highlights, listString);

		listString = properties.getProperty("userActions");
		parseUserActions(listString, userActions);

		// Only the list keys are removed; userActions stays and is overwritten below in the new
		// format.
		System.out.println("removing obsolite settings entries");
		properties.remove("bannedUsers");
		properties.remove("msgWildcards");
		properties.remove("favourites");
		properties.remove("nickWildcards");
		properties.remove("friends");
		properties.remove("highlights");
		properties.remove("bioWildcards");

		// Tabs join everything, both within and between pairs: actions (a, x) and (b, y) give
		// "a\tx\tb\ty", and no actions give an empty value.
		StringBuffer sb = new StringBuffer();
		UserAction a;
		for (int i = 0; i < userActions.size(); i++) {
			a = (UserAction) userActions.get(i);

			if (i > 0) {
				sb.append("\t");
			}
			sb.append(a.getName()).append("\t").append(a.getAction());
		}
		properties.setProperty("userActions", sb.toString());

		System.out.println("saving settings to db");
		LocalDBManager.setSettings(properties);

		LocalDBManager.setList(bioWildcards, LocalDBManager.WILDCARDS_BIO);
		LocalDBManager.setList(nickWildcards, LocalDBManager.WILDCARDS_NICK);
		LocalDBManager.setList(msgWildcards, LocalDBManager.WILDCARDS_MESSAGE);
		LocalDBManager.setList(highlights, LocalDBManager.HIGHLIGHTS);
		LocalDBManager.setList(favourites, LocalDBManager.FAVOURITES);

		User u;
		System.out.println("friends: " + friends.size());
		Iterator it = friends.iterator();
		// Each name gets a new User record, which is created and then flagged; blocked users below
		// follow the same steps.
		while (it.hasNext()) {
			u = new User((String) it.next(), true);
			u.create();
			u.setFriend(true);
		}

		it = blockedUsers.iterator();
		while (it.hasNext()) {
			u = new User((String) it.next(), true);
			u.create();
			u.setBlocked(true);
		}

		//comments
		File[] files;
		// If the comments folder is missing, listFiles returns null and the length access throws;
		// the exception is printed, so the comment import is skipped.
		try {
			files = new File(System.getProperty("user.dir") + java.io.File.separator + username +
			    java.io.File.separator + "comments").listFiles();

			System.out.println("comments found: " + files.length);
			for (int i = 0; i < files.length; i++) {
				// The file name minus its last four characters gives the user name, so each file
				// is expected to carry a four-character extension; a shorter name is skipped.
				if (files[i].getName().length() <= 4)
					continue;
				u = new User(files[i].getName().substring(0, files[i].getName().length() - 4), true);
				// An existing record is restored instead of created, and its comment is then
				// replaced by the file's text.
				if (!u.restore()) {
					u.create();
				}
				u.setComment(IOManager.loadTextFile(files[i]));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("IMPORT COMPLETED");
	}

	/**
	 * Tokens are consumed as name, action pairs, so "open|||x|||mail|||y" gives two actions; an
	 * odd count makes the second nextToken throw NoSuchElementException, which propagates out of
	 * importSettings.
	 */
	private static void parseUserActions(String s, Vector userActions) {
		if (s == null) {
			return;
		}

		StringTokenizer tokenizer = new StringTokenizer(s, "|||", false);
		while (tokenizer.hasMoreTokens()) {
			userActions.add(new UserAction(tokenizer.nextToken(), tokenizer.nextToken()));
		}
	}
}

package com.bp.gccc;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * Opens a web address in the system's browser.
 */
public class BrowserLauncher2
{
	public static void openURL(String url) throws Exception
	{
		BrowserLauncher.openURL(url);
	}
}

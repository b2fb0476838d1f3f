/*
 * Reacts only to activated links, passing the resolved URL when there is one and the raw link
 * description otherwise.
 */
package com.bp.gccc;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens an activated link in the browser.
 */
public class SimpleLinkListener implements HyperlinkListener
{
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			GcomUtils.openInBrowser(e.getURL() != null ? e.getURL().toString() : e.getDescription());
	}
}

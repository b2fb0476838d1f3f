/*
 * Away toggle action: the constructor loads an off and an on icon from the classpath into the
 * inherited icon fields and starts with the off icon, so setSelected can later swap between them.
 */
package com.bp.gccc;

import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class ActionAway extends ActionTemplate
{
	public ActionAway()
	{
		URL gifURL = null;
		gifURL = getClass().getResource("/icons/away_off.gif");
		originalIcon = new ImageIcon(gifURL);
		gifURL = getClass().getResource("/icons/away_on.gif");
		selectedIcon = new ImageIcon(gifURL);
		putValue(Action.SMALL_ICON, originalIcon);
    putValue(Action.SHORT_DESCRIPTION, "Mark away. An away message is automatically sent when someone sends a private message.");
	}
}

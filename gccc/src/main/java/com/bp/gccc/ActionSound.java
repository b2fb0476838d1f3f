/*
 * Sound toggle action: loads an off and an on icon from the classpath for the base class's icon
 * swap, and starts with the off icon and its tooltip.
 */
package com.bp.gccc;

import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class ActionSound extends ActionTemplate
{
	public ActionSound()
	{
		URL gifURL = null;
		gifURL = getClass().getResource("/icons/sound_off.gif");
		originalIcon = new ImageIcon(gifURL);
		gifURL = getClass().getResource("/icons/sound_on.gif");
		selectedIcon = new ImageIcon(gifURL);
		putValue(Action.SMALL_ICON, originalIcon);
    putValue(Action.SHORT_DESCRIPTION, "Play a sound for new private chat and new private message.");
	}
}

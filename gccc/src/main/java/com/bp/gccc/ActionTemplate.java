/*
 * Base for toggle toolbar actions that hold two icons and a selected flag. Subclasses fill
 * originalIcon and selectedIcon. setSelected swaps SMALL_ICON between them, and actionPerformed
 * passes each event on to the registered listeners.
 */
package com.bp.gccc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public abstract class ActionTemplate extends AbstractAction
{
	protected Icon originalIcon;
	protected Icon selectedIcon;
	private boolean isSelected;
  private ArrayList listeners = new ArrayList();

	public ActionTemplate()
	{
		isSelected = false;
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		if (isSelected)
			putValue(Action.SMALL_ICON, selectedIcon);
		else
			putValue(Action.SMALL_ICON, originalIcon);

	}

	public boolean isSelected()
	{
		return isSelected;
	}

	public void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Each listener gets a new event with this action as the source, keeping the incoming id
		// and command.
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener)listeners.get(i)).actionPerformed(
				new ActionEvent(this, e.getID(), e.getActionCommand()));
		}
	}
}

/*
 * A popup menu of six "join #n" items that forwards each click to its own list of ActionListeners.
 * Every forwarded event has the command "joinevent" and id 0, and its source is the clicked item's
 * command string, JOIN_1 to JOIN_6.
 */
package com.bp.gccc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class JoinMenu extends JPopupMenu implements ActionListener {
	
private ArrayList listeners;
	
	public JoinMenu() {
		super("select sub-channel");
		listeners = new ArrayList();
		initMenu();
	}
	
	private void initMenu()  {
		JMenuItem mi = new JMenuItem("join #1");
	    mi.setActionCommand("JOIN_1");
	    mi.addActionListener(this);
	    add(mi);
	    
	      mi = new JMenuItem("join #2");
	    mi.setActionCommand("JOIN_2");
	    mi.addActionListener(this);
	    add(mi);

	     mi = new JMenuItem("join #3");
	    mi.setActionCommand("JOIN_3");
	    mi.addActionListener(this);
	    add(mi);

	    mi = new JMenuItem("join #4");
	    mi.setActionCommand("JOIN_4");
	    mi.addActionListener(this);
	    add(mi);

	     mi = new JMenuItem("join #5");
	    mi.setActionCommand("JOIN_5");
	    mi.addActionListener(this);
	    add(mi);


	    mi = new JMenuItem("join #6");
	    mi.setActionCommand("JOIN_6");
	    mi.addActionListener(this);
	    add(mi);
	} 

	/**
	 * Listeners are kept in this class's own list and called in the order they were added.
	 */
	public void addActionListener(ActionListener listener) {
		 listeners.add(listener);
	}
	
private void fireEvent(String command, Object source) {
		
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener) listeners.get(i)).actionPerformed(new ActionEvent(source, 0,
					command));
			
		}
	}

	

	public void actionPerformed(ActionEvent e) {
		// Clicking "join #3" sends each listener an event whose source is the String "JOIN_3".
		fireEvent("joinevent",e.getActionCommand()); 
	}

}

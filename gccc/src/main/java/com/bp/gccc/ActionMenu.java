/*
 * Popup menu of user actions: fixed entries with word commands, then entries built from
 * VariableStore.userActions and grouped by label. Clicks from every item come back to
 * actionPerformed, which re-fires them to the listeners registered through addActionListener. A
 * numeric command becomes a "useraction" event carrying the UserAction, and anything else becomes
 * a "userevent" carrying the command text.
 */
package com.bp.gccc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ActionMenu extends JPopupMenu implements ActionListener {
  private ArrayList listeners = new ArrayList();

	public ActionMenu() {
		super("select action");
    initMenu();
	}

	private void initMenu() {
    // Maps each action label (the UserAction's toString) to a TreeMap of its list index to its
    // action text; labels sort alphabetically and indexes numerically.
    TreeMap tm = new TreeMap();
    JMenuItem mi = new JMenuItem("Block user");
    mi.setActionCommand("BLOCK");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Permanently block user");
    mi.setActionCommand("PERMBLOCK");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Remove permanent block");
    mi.setActionCommand("PERMUNBLOCK");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Block bio");
    mi.setActionCommand("BLOCKBIO");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Unblock user");
    mi.setActionCommand("UNBLOCK");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Always allow user");
    mi.setActionCommand("ALLOW");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Add to friends");
    mi.setActionCommand("ADDFRIEND");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Open details");
    mi.setActionCommand("DETAILS");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Open profile in browser");
    mi.setActionCommand("PROFILE");
    mi.addActionListener(this);
    add(mi);

    addSeparator();

    mi = new JMenuItem("Send Buddy request");
    mi.setActionCommand("BUDDY");
    mi.addActionListener(this);
    add(mi);

    mi = new JMenuItem("Add to Hot List");
    mi.setActionCommand("HOTLIST");
    mi.addActionListener(this);
    add(mi);

    addSeparator();
    // Example: labels Send at indexes 0 and 2 and Kick at 1 give Kick as a plain item with command
    // 1, and a Send submenu with items 0 and 2.
    for (int i = 0; i < VariableStore.userActions.size(); i++) {
      String s = VariableStore.userActions.get(i).toString();
      if (!tm.containsKey(s)) {
        tm.put(s, new TreeMap());
      }
      ((TreeMap) tm.get(s)).
        put(new Integer(i), ((UserAction) VariableStore.userActions.get(i)).
            getAction());
    }
    Iterator it = tm.keySet().iterator();
    while (it.hasNext()) {
      String s = (String) it.next();
      TreeMap tm2 = (TreeMap) tm.get(s);
      // more than one entry -> group the actions in a submenu
      if (tm2.size() > 1) {
        JMenu m = new JMenu(s);
        Iterator it2 = tm2.keySet().iterator();

        while (it2.hasNext()) {
          Integer index = (Integer) it2.next();
          mi = new JMenuItem( (String) tm2.get(index));
          mi.setActionCommand(index.toString());
          mi.addActionListener(this);
          m.add(mi);

        }
        add(m);
      }
      else {
        Integer index = (Integer) tm2.firstKey();
        mi = new JMenuItem( (String) tm2.get(index));
        // The command is the item's position in userActions, which actionPerformed parses back to
        // find the action.
        mi.setActionCommand(index.toString());
        mi.addActionListener(this);
        add(mi);

      }
    }
	}

  public void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

  private void fireEvent(String command, Object source)
	{
		// Each listener gets its own new ActionEvent with id 0, in the order the listeners were
		// added.
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener)listeners.get(i)).actionPerformed(new ActionEvent(source, 0, command));
		}
	}

  public void actionPerformed(ActionEvent e) {

    try {
      // Fixed items have word commands such as BLOCK, so parseInt throws and the catch below
      // handles them; numeric commands select the UserAction at that index.
      UserAction action = (UserAction)VariableStore.userActions.get(Integer.parseInt(e.getActionCommand()));
      fireEvent("useraction", action);

    }
    catch (Exception ex) {
      // Any exception ends here, including an index outside the list, and the raw command string
      // becomes the event source.
      fireEvent("userevent", e.getActionCommand());

    }
  }
}

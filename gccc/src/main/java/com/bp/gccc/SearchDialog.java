/*
 * Searches the framework's users for a text in their nick or bio and lists the matches, sorted.
 * Enter in the search field and the image button both reach actionPerformed, which either runs a
 * search or opens the profile of selectedUser. Selecting a row sets selectedUser and fills the
 * bottom panel with that user's bio, last channel and icon, and a double click opens a private
 * chat. Window bounds are loaded and saved under the key "windowSearch".
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Window for searching the known users by nick or bio.
 */
public class SearchDialog extends JFrame implements ActionListener {
	
	JList userList;
	private ImageButton imageButton;
	private JEditorPane statusLabel;
	/**
	 * The user shown in the bottom panel; it is null until a row is first selected and is set by
	 * both the selection listener and the mouse listener.
	 */
	User selectedUser;
	
	/**
	 * Holds the search results; the same Vector backs userList, and startSearch refills and sorts
	 * it in place.
	 */
	private Vector friends;
	GcomFramework gcom;
	private ComInterface comm;
	private JLabel updateLabel;
	/**
	 * Lets the static mouse listener pass this frame as the parent to notifyUserInvalid.
	 */
	JFrame thisWindow;
	private JTextField searchField;
		
	public SearchDialog(GcomFramework gcom, ComInterface comm) {
		super("User search - " + VariableStore.account.getLogin());
		setIconImage((new ImageIcon(this.getClass().getResource("/icons/icon_search.gif"))).getImage()); 

		this.gcom = gcom;
		this.comm = comm;
		thisWindow = this;
		// This must exist before initComponents runs, because userList is built over it.
		friends = new Vector();
		initComponents();
		// Restores the bounds that WindowCloser saves under the same key on close.
		setBounds(GcomUtils.requestBounds("windowSearch"));
		addWindowListener(new WindowCloser(this));
		setVisible(true);
	}

	
	public void actionPerformed(ActionEvent e) {
		// The image button sends showprofile, and Enter in the search field lands in the else
		// branch.
		if (e.getActionCommand().equals("showprofile")) {
			showProfile();
		} else {
			startSearch();
		}
	}
	
	/**
	 * Runs a case-insensitive substring search: the query " Bob " becomes "bob" and matches the
	 * nick "Bobby" or any bio containing "bob". A blank query keeps the old results and only shows
	 * a message.
	 */
	private void startSearch() {
		
		String toMatch = searchField.getText().trim().toLowerCase();

		if (toMatch.length() > 0) {
			friends.removeAllElements();
			
			Iterator it = gcom.getUsers().keySet().iterator();
			String key;
			User u;
			boolean add = false;
			while (it.hasNext()) {
				key = (String) it.next();
				u = (User) gcom.getUsers().get(key);
				// An entry whose key differs from its user's nick is removed through the key-set
				// iterator, which deletes it from the users map without breaking the loop.
				if (!u.getNick().equals(key)) {
					System.out.println("CACHE CLEANUP " + u.getNick() + " does not equal " + key);
					it.remove();
					u = null;
					continue;
				}
				add = false;
				if (u.getNick().toLowerCase().indexOf(toMatch) >= 0) {
					add = true;
				}
				// The bio is searched only when the nick missed, and a null bio never matches.
				if (! add) {
					if ((u.getRawBio() != null) && (u.getRawBio().toLowerCase().indexOf(toMatch) >= 0)) {
						add = true;
					}
				}
				if (add) {
					System.out.println("adding to search: [" + u.getNick() + "] [" + 
							u.getID() + "] [" + u.getGcomID() + "]");
					friends.addElement(u);
				}
			}
			// Sorts by User's natural ordering, so User must be Comparable.
			java.util.Collections.sort(friends);
			userList.setListData(friends);
			updateLabel.setText("'" + toMatch + "' found " + 
					friends.size() + " users");
			// The field is cleared, while updateLabel keeps the query and the hit count.
			searchField.setText("");
		} else {
			updateLabel.setText("search string cannot be blank");
		}
		searchField.requestFocus();
	}
	
	private void showProfile() {
		if (selectedUser != null) {			
			new com.bp.gccc.ProfileDialog(selectedUser, gcom, comm);
		}
	}
	
	final void showSelectedUserBio()
	{
		// Replaces the hit count in updateLabel with the user's last channel; with no user
		// selected, the panel is left unchanged.
		if (selectedUser != null) {
			statusLabel.setText(selectedUser.getNick() + ": " + selectedUser.getBio());
			updateLabel.setText(selectedUser.getChannel() == null ? "not seen in any channel" : 
				"Last seen: " + selectedUser.getChannel().getName() + " - " + 
				selectedUser.getChannel().getFullName());

			// Without an icon, the button shows the text "profile" instead of being blank.
			if (selectedUser.getIcon() == null) {
				imageButton.setIcon(null);
				imageButton.setText("profile");
			} else {
				imageButton.setImage(selectedUser.getIcon());
				imageButton.setText("");
			}
		}
	}
	
	/** 
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		userList = new JList(friends);
		userList.setCellRenderer(new com.bp.gccc.UserListCellRenderer());
		// single selection, so selectedUser always tracks exactly one row
		userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only a change of user refreshes the panel, so a row selected through both this listener
		// and mousePressed is rendered once; a cleared selection keeps the last user.
		userList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (userList.getSelectedValue() != null) {					
					Object o = userList.getSelectedValue();

					if (selectedUser == null || (! selectedUser.equals(o)) ) {
						selectedUser = (User) o;
						showSelectedUserBio();
					}
				}
			}
		});
		
		userList.addMouseListener(new UserListMouseListener(this));
				
		imageButton = new ImageButton();
		imageButton.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
		imageButton.setPreferredSize(new java.awt.Dimension(70, 70));
		imageButton.addActionListener(this);
		imageButton.setActionCommand("showprofile");
		imageButton.setBorder(null);
		
		statusLabel = new StatusPane("text/html", "");

		statusLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
		statusLabel.setEditable(false);
		statusLabel.setBackground(getBackground());
		statusLabel.setBorder(null);
		statusLabel.addHyperlinkListener(new SimpleLinkListener());
		// A height of 70 matches the 70x70 image button beside it.
		statusLabel.setPreferredSize(new Dimension(statusLabel.getPreferredSize().width, 70));
		statusLabel.getInsets().top += 5;
		statusLabel.getInsets().left += 5;
		statusLabel.getInsets().bottom += 5;
		statusLabel.getInsets().right += 5;
		JScrollPane statusScroll = new JScrollPane(statusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		statusScroll.setBorder(new javax.swing.border.LineBorder(Color.black));
		
		JPanel southPanel = new JPanel(new java.awt.BorderLayout(5, 5));
		
		updateLabel = new JLabel("enter a search string and hit enter");
		southPanel.add(imageButton, BorderLayout.WEST);
		southPanel.add(statusScroll, BorderLayout.CENTER);
		southPanel.add(updateLabel, BorderLayout.SOUTH);
		
		searchField = new JTextField();
		// Enter here reaches actionPerformed and runs startSearch.
		searchField.addActionListener(this);
		
		getContentPane().add(new JScrollPane(userList), BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		getContentPane().add(searchField, BorderLayout.NORTH);
	}

	private static final class WindowCloser extends WindowAdapter {
		private final SearchDialog dialog;

		WindowCloser(SearchDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Saves the bounds before disposing, so the next SearchDialog opens in the same place.
		 */
		public void windowClosing(WindowEvent e) {
			GcomUtils.storeBounds("windowSearch", dialog.getBounds());
			dialog.dispose();
		}
	}

	private static final class UserListMouseListener extends MouseAdapter {
		private final SearchDialog dialog;

		UserListMouseListener(SearchDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Selects the row under the pointer on press. locationToIndex picks the nearest row, so
		 * pressing below the last row selects that last row.
		 */
		public void mousePressed(MouseEvent event) {
			dialog.userList.setSelectedIndex(dialog.userList.locationToIndex(event.getPoint()));
			Object o = dialog.userList.getSelectedValue();
			if (o != null) {
				if ( dialog.selectedUser == null || (! dialog.selectedUser.equals(o)) ) {
					dialog.selectedUser = (User) o;
					dialog.showSelectedUserBio();
				}
			}
		}

		public void mouseClicked(MouseEvent event) {
			// double click for new PC
			if (event.getClickCount() == 2) {
				User u = (User) dialog.userList.getSelectedValue();
				if (u != null) {
					// If getPrivateChat returns null, notifyUserInvalid reports the user, with
					// this window as the parent.
					if (dialog.gcom.getPrivateChat(u, true) == null) {
						GcomUtils.notifyUserInvalid(u, dialog.thisWindow);
					}
				}
			}
		}
	}

	/**
	 * HTML pane that shows the selected user's nick and bio.
	 */
	private static final class StatusPane extends JEditorPane {
		StatusPane(String contentType, String text) {
			super(contentType, text);
		}

		// keeps the pane from scrolling by itself when its text changes
		public void scrollRectToVisible(Rectangle rectangle) {
		}
	}
}

/*
 * Provides a Swing window for searching the user database, either from a form of criteria fields
 * or from a fixed quick-search query chosen in a combo box. The Search and Go buttons reach
 * searchForUsers or quickSearchUsers through actionPerformed. Each of those opens a connection
 * from ConnectionManager, turns the rows into User objects with LocalDBManager.getFullUsers and
 * puts them in userList. Selecting a row by keyboard or mouse sets the shared selectedUser field
 * and refreshes the bio pane and image button. Clicking the image button opens a profile, the info
 * button opens user details, and a double-click asks gcom for a private chat. The window restores
 * its bounds under the key "windowDBSearch" when it opens and stores them when it closes.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The window listens to its own buttons and tells them apart by the action command string each one
 * was given when built.
 */
public class DBSearchDialog extends JFrame implements ActionListener {
	/**
	 * Built on the users Vector, but each search replaces that Vector, so results are pushed in
	 * again with setListData rather than relying on the original binding.
	 */
	JList userList;
	
	private ImageButton imageButton;
	private JEditorPane statusLabel;
	
	/**
	 * The last user picked in the list, or null until the first pick. Both the selection listener
	 * and the mouse handler compare against it so that picking the same user again does not redraw
	 * the bio.
	 */
	User selectedUser;
	/**
	 * Raw Vector of User objects, replaced wholesale by each successful search.
	 */
	private Vector users;
	
	GcomFramework gcom;
	private ComInterface comm;
	
	private JLabel updateLabel;
	
	/**
	 * Used as the dialog parent inside anonymous listeners, where this refers to the listener
	 * object rather than the window.
	 */
	JFrame thisWindow;
	
	// quick search GUI items
	private JComboBox quickSearchBox;
	
	// search dialog GUI items
	private JTextField name;
	private JTextField location;
	private JTextField ethnicity;
	private JTextField age;
	private JTextField height;
	private JTextField weight;
	private JTextField size;
	private JTextField occupation;
	/**
	 * Only the selected index is used by the search: index 0 adds no role condition, and any other
	 * index is written into the SQL as the role value.
	 */
	private JComboBox role;
	
	/**
	 * When ticked, blocked=0 is appended to a form search, but only when at least one other
	 * criterion is present.
	 */
	private JCheckBox ignoreBlocked;
	
	private JTextField phone;
	private JTextField email;
	private JTextField msn;
	private JTextField icq;
	private JTextField aol;
	private JTextField yahoo;
	private JTextField comment;
	private JTextField interests;
	private JTextField bio;
	
	// array of quick search labels for combo box
	private static String[] quickSearchLabels = {
		"Most recent chats"
	};
	
	// array of respective SQL statements for quick searches
	// 100 row max return
	private static String[] quickSearchSQL = {
		"select top 100 tbl_users.user_id, nick, gcom_id, valid, name, location, ethnicity, occupation, height, weight, size, year_born, role, interests, comment, phone, email, icq, msn, aol, yahoo, bio, channel, image_name, image, last_seen, blocked, friend, reported, allowed, date_created, max(chat_date) from tbl_users inner join tbl_chats on tbl_users.user_id=tbl_chats.user_id where blocked=0 AND perm_blocked=0 group by tbl_users.user_id, nick, gcom_id, valid, name, location, ethnicity, occupation, height, weight, size, year_born, role, interests, comment, phone, email, icq, msn, aol, yahoo, bio, channel, image_name, image, last_seen, blocked, friend, reported, allowed, date_created order by max(chat_date) desc"
	};
	
	/**
	 * Builds every component before applying the stored bounds and calling setVisible, so the
	 * window first appears at its saved size with its contents in place. The title carries the
	 * current account login.
	 */
	public DBSearchDialog(GcomFramework gcom, ComInterface comm) {
		super("Database Search - " + VariableStore.account.getLogin());
		
		setIconImage(new ImageIcon(getClass().getResource("/icons/icon_search.gif")).getImage());
		
		this.gcom=gcom;
		this.comm=comm;
		
		users = new Vector();
		thisWindow = this;
		
		initComponents();
		
		setBounds(GcomUtils.requestBounds("windowDBSearch"));
		// Bounds are stored before dispose so the next window opens where this one was.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				GcomUtils.storeBounds("windowDBSearch", getBounds());
				dispose();
			}
		});
		
		setVisible(true);
	}

	// used to get the result of the quick search described by the selected quickSearchSQL statement
	private void quickSearchUsers() {
		try {
			// quickSearchLabels and quickSearchSQL are parallel arrays, so the combo index picks
			// the matching query. With the single label, index 0 runs the only SQL entry, and the
			// two arrays must keep the same length and order.
			String sql = quickSearchSQL[quickSearchBox.getSelectedIndex()];
			
			Connection con = ConnectionManager.getConnection();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			
			// The result Vector replaces users outright; the old list contents are not merged.
			users = LocalDBManager.getFullUsers(rs);
			
			rs.close();
			stmt.close();
			con.close();

			userList.setListData(users);
			userList.revalidate();
			userList.repaint();
			
			// show how many users matched in south label
			updateLabel.setText("Quick search returned " + users.size() + " users. (only top 100 shown)");
		}
		catch(Exception ex) {
			// Any failure, whether in the connection, the SQL or the row mapping, leaves the
			// previous list contents showing and reports the message in the status line instead.
			ex.printStackTrace();
			updateLabel.setText("An error occured performing the search. " + ex.getMessage());
		}
	}
	
	// uses contents of fields to perform a database search
	private void searchForUsers() {
		// Each non-blank field appends a condition ending in "AND ", and the trailing AND is cut
		// off once all conditions are known. Text values become ? placeholders that are filled in
		// later, in the same order.
		StringBuffer sb = new StringBuffer();
		sb.append("select * from tbl_users where ");
		
		// test if any fields are not blank, if they aren't then add them to search string
		// also note, name is searched for in nick or full-name fields
		// values will have to be inserted with prepared statements
		if (name.getText().length()>0) sb.append("(lower(nick) like ? OR lower(name) like ?) AND ");
		// Every column is compared in lower case with like, and the bound value is lowercased to
		// match, so matching ignores case.
		if (location.getText().length()>0) sb.append("lower(location) like ? AND ");
		if (ethnicity.getText().length()>0) sb.append("lower(ethnicity) like ? AND ");
		if (height.getText().length()>0) sb.append("lower(height) like ? AND ");
		if (weight.getText().length()>0) sb.append("lower(weight) like ? AND ");
		if (size.getText().length()>0) sb.append("lower(size) like ? AND ");
		if (occupation.getText().length()>0) sb.append("lower(occupation) like ? AND ");
		if (interests.getText().length()>0) sb.append("lower(interests) like ? AND ");
		if (phone.getText().length()>0) sb.append("lower(phone) like ? AND ");
		if (email.getText().length()>0) sb.append("lower(email) like ? AND ");
		if (msn.getText().length()>0) sb.append("lower(msn) like ? AND ");
		if (icq.getText().length()>0) sb.append("lower(icq) like ? AND ");
		if (aol.getText().length()>0) sb.append("lower(aol) like ? AND ");
		if (yahoo.getText().length()>0) sb.append("lower(yahoo) like ? AND ");
		if (comment.getText().length()>0) sb.append("lower(comment) like ? AND ");
		if (bio.getText().length()>0) sb.append("lower(bio) like ? AND ");
		
		// The role is inlined as an integer rather than a placeholder, so it does not shift the
		// placeholder numbering used below.
		if (role.getSelectedIndex()>0) sb.append("role = " + role.getSelectedIndex() + " AND ");
		
		// if value not numeric, make blank 
		if (age.getText().length()>0) {
			try {
				// Age becomes a birth year: the current year minus the entered age. For example,
				// age 30 gives year_born = current year - 30. Non-numeric input clears the field
				// and adds no condition.
				int i_age = Integer.parseInt(age.getText());
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				sb.append("year_born = " + (cal.get(Calendar.YEAR)-i_age) + " AND ");
			}
			catch(Exception ex) {age.setText(""); }
		}
		
		// Looks at the three characters just before the final space. If any condition was added
		// the string ends in "AND ", so they read "AND". If none was added the string ends in
		// "where ", they read "ere", and the user is asked for criteria instead. The
		// ignore-blocked checkbox alone never counts as a criterion.
		if (sb.substring(sb.length()-4, sb.length()-1).indexOf("AND")>=0) {
			
			// remove last 'AND'
			sb.delete(sb.length()-4, sb.length()-1);
			
			// exclude blocked users
			if (ignoreBlocked.isSelected()) sb.append(" AND blocked=0 ");
			
			// order by nick
			sb.append(" order by nick");
			
			// The query is printed with its ? placeholders still in place, before any values are
			// bound.
			System.out.println("Before inserting values: " + sb);
			
			// if all goes to plan we should now have a valid select query
			// so execute and return results
		
			users.removeAllElements();
			// Any exception from the connection, the SQL or the row mapping is reported in
			// updateLabel, and the list keeps its previous data.
			try {
				Connection con = ConnectionManager.getConnection();
				
				PreparedStatement prep = con.prepareStatement(sb.toString());
				
				// JDBC placeholders start at 1. The setString calls below must follow exactly the
				// same fields, order and blank checks as the clause building above. Name fills two
				// slots, one for nick and one for name.
				int index=1;
				if (name.getText().length()>0) {
					// Wrapping the value in % turns like into a substring match. For example,
					// "Bob" becomes "%bob%" and matches "bobby" or "jimbob".
					prep.setString(index++, "%" + name.getText().toLowerCase() + "%");
					prep.setString(index++, "%" + name.getText().toLowerCase() + "%");
				}
				if (location.getText().length()>0) prep.setString(index++, "%" + location.getText().toLowerCase() + "%");
				if (ethnicity.getText().length()>0) prep.setString(index++, "%" + ethnicity.getText().toLowerCase() + "%");
				if (height.getText().length()>0) prep.setString(index++, "%" + height.getText().toLowerCase() + "%");
				if (weight.getText().length()>0) prep.setString(index++, "%" + weight.getText().toLowerCase() + "%");
				if (size.getText().length()>0) prep.setString(index++, "%" + size.getText().toLowerCase() + "%");
				if (occupation.getText().length()>0) prep.setString(index++, "%" + occupation.getText().toLowerCase() + "%");
				if (interests.getText().length()>0) prep.setString(index++, "%" + interests.getText().toLowerCase() + "%");
				if (phone.getText().length()>0) prep.setString(index++, "%" + phone.getText().toLowerCase() + "%");
				if (email.getText().length()>0) prep.setString(index++, "%" + email.getText().toLowerCase() + "%");
				if (msn.getText().length()>0) prep.setString(index++, "%" + msn.getText().toLowerCase() + "%");
				if (icq.getText().length()>0) prep.setString(index++, "%" + icq.getText().toLowerCase() + "%");
				if (aol.getText().length()>0) prep.setString(index++, "%" + aol.getText().toLowerCase() + "%");
				if (yahoo.getText().length()>0) prep.setString(index++, "%" + yahoo.getText().toLowerCase() + "%");
				if (comment.getText().length()>0) prep.setString(index++, "%" + comment.getText().toLowerCase() + "%");
				if (bio.getText().length()>0) prep.setString(index++, "%" + bio.getText().toLowerCase() + "%");

				ResultSet rs = prep.executeQuery();
				
				// getFullUsers returns a new Vector, which replaces the one just emptied by
				// removeAllElements.
				users =  LocalDBManager.getFullUsers(rs);
				
				rs.close();
				prep.close();
				con.close();

				sb=null;
				
				
				userList.setListData(users);
				
				userList.revalidate();
				userList.repaint();
				
				// show how many users matched in south label
				updateLabel.setText("Search returned " + users.size() + " matches.");
			}
			catch(Exception ex) {
				ex.printStackTrace();
				updateLabel.setText("An error occured performing the search. " + ex.getMessage());
			}
		}
		else {
			// Reached only when no criterion produced a trailing AND.
			JOptionPane.showMessageDialog(this, "You need to enter some search criteria.");
		}
		
	}
	
	/**
	 * Commands come from the buttons built in initComponents and initSearchPanel: "showprofile"
	 * from the image button, "search" from Search, "userInfo" from the info button and
	 * "quickSearch" from Go. Any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("showprofile")) {
			showProfile();
		}
		else if (e.getActionCommand().equals("search")) {
			// perform search and show results in list
			searchForUsers();
		}
		else if (e.getActionCommand().equals("userInfo")) {
			// Reads the list's current selection directly rather than selectedUser. Nothing
			// happens when no row is selected.
			User u = (User)userList.getSelectedValue();
			if (u != null) {
				// show window with user info
				new UserDetails(u, gcom);
			}
		}
		else if (e.getActionCommand().equals("quickSearch")) {
			quickSearchUsers();
		}
	}
	
	/**
	 * Does nothing when no user has been selected yet.
	 */
	private void showProfile() {
		if (selectedUser!=null) new ProfileDialog(selectedUser, gcom, comm);
	}
	
	/**
	 * statusLabel is an HTML pane, so the nick and bio are rendered as HTML. If the user has no
	 * icon, the image button falls back to the text "profile", which still opens the profile when
	 * clicked.
	 */
	final void showSelectedUserBio() {
		if (selectedUser!=null) {
			statusLabel.setText(selectedUser.getNick() + ": " + selectedUser.getBio());
		
			if (selectedUser.getIcon()==null) {
				imageButton.setImage(null);
				imageButton.setText("profile");
			}
			else {
				imageButton.setImage(selectedUser.getIcon());
				imageButton.setText("");
			}
		}
	}

	/**
	 * Lays out the list and search form in the centre and the selection details in the south.
	 * userList must exist before its listeners are added, and the status pane must exist before
	 * any selection can call showSelectedUserBio.
	 */
	private void initComponents() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		
		userList = new JList(users);
		userList.setCellRenderer(new UserListCellRenderer());
		userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Handles keyboard and programmatic selection changes. A change only triggers a redraw
		// when it points to a different user, as judged by equals.
		userList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (userList.getSelectedValue() != null) {
					
					Object o = userList.getSelectedValue();
					
					if (selectedUser == null || !selectedUser.equals(o)) {
						selectedUser = (User)o;
						showSelectedUserBio();
					}
				}
			}
		});
		// Selects the row under the pointer on press so the bio updates at once. The same
		// different-user check as the selection listener stops duplicate redraws.
		userList.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// if clicked once, select item under pointer
				userList.setSelectedIndex(userList.locationToIndex(e.getPoint()));
				Object o = userList.getSelectedValue();
				
				if(o != null) {
					if(selectedUser == null || !selectedUser.equals(o)) {
						selectedUser = (User)o;
						showSelectedUserBio();
					}
				}
			}
			
			// getPrivateChat is called with true, and a null result is taken to mean no chat could
			// be started, which is reported to the user.
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					// start private chat
					User u = (User)userList.getSelectedValue();
					if (u != null) {
						if (gcom.getPrivateChat(u, true) == null) {
							JOptionPane.showMessageDialog(thisWindow, "Cannot start private conversation at this time. Are you connected to the chat server?", "Cannot start private chat", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		});
		
		// Its 70x70 size matches the 70-pixel height given to the status pane, so the picture and
		// the bio sit side by side.
		imageButton = new ImageButton();
		imageButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
		imageButton.setPreferredSize(new Dimension(70,70));
		imageButton.addActionListener(this);
		imageButton.setActionCommand("showprofile");
		imageButton.setBorder(null);
		
		// editor pane that never scrolls itself to follow changes
		statusLabel = new JEditorPane("text/html", "") {
			public void scrollRectToVisible(Rectangle rect) {}
		};
		statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		statusLabel.setEditable(false);
		statusLabel.setBackground(getBackground());
		statusLabel.setBorder(null);
		statusLabel.addHyperlinkListener(new SimpleLinkListener());	
		statusLabel.setPreferredSize(new Dimension(statusLabel.getPreferredSize().width,70));
		statusLabel.getInsets().top +=5;
		statusLabel.getInsets().left +=5;
		statusLabel.getInsets().bottom +=5;
		statusLabel.getInsets().right +=5;

		// Only vertical scrolling is allowed, so the HTML bio wraps to the pane's width.
		JScrollPane statusScroll = new JScrollPane(statusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		statusScroll.setBorder(new LineBorder(Color.black));
		
		
		// make the south panel
		JPanel southPanel = new JPanel(new BorderLayout(5,5));
		JPanel buttonPanel = new JPanel(new BorderLayout());
		JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		buttonPanel.add(p, BorderLayout.CENTER);
		
		ImageIcon iicon = new ImageIcon(getClass().getResource("/icons/info.gif"));
		JButton btnInfo = new JButton(iicon);
		btnInfo.setActionCommand("userInfo");
		btnInfo.addActionListener(this);
		
		buttonPanel.add(btnInfo, BorderLayout.EAST);
		
		// Later overwritten with match counts or error messages by both search methods.
		updateLabel = new JLabel("Enter search criteria");
		
		// assemble the south panel
		southPanel.add(buttonPanel, BorderLayout.NORTH);
		southPanel.add(imageButton, BorderLayout.WEST);
		southPanel.add(statusScroll, BorderLayout.CENTER);
		southPanel.add(updateLabel, BorderLayout.SOUTH);
		
		JPanel centerPanel = new JPanel(new BorderLayout(5,5));
		
		centerPanel.add(new JScrollPane(userList), BorderLayout.CENTER);
		JPanel searchPanel = initSearchPanel();
		centerPanel.add(searchPanel, BorderLayout.NORTH);
		
		// Added with no constraint, so BorderLayout places it in the CENTER.
		getContentPane().add(centerPanel);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Builds two columns, and each column pairs a label panel with a field panel using one-column
	 * GridLayouts. Rows line up only because labels and fields are added in the same order, so a
	 * new field needs both a label and a field added at the same position.
	 */
	private JPanel initSearchPanel() {
		// build the panel holding the search criteria
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		
		// main panel
		JPanel mainPanel = new JPanel(new GridLayout(1,2,5,5));
		
		JPanel leftPanel = new JPanel(new BorderLayout(5,5));
		JPanel rightPanel = new JPanel(new BorderLayout(5,5));
		
		// labels and fields, one column each
		JPanel labelPanel = new JPanel(new GridLayout(0,1,2,2));
		JPanel fieldPanel = new JPanel(new GridLayout(0,1,2,2));
		labelPanel.add(new JLabel("Name/Nick"));
		labelPanel.add(new JLabel("Location"));
		labelPanel.add(new JLabel("Ethnicity"));
		labelPanel.add(new JLabel("Age"));
		labelPanel.add(new JLabel("Height"));
		labelPanel.add(new JLabel("Weight"));
		labelPanel.add(new JLabel("Size"));
		labelPanel.add(new JLabel("Role"));
		labelPanel.add(new JLabel("Occupation"));
		leftPanel.add(labelPanel, BorderLayout.WEST);
		
		// fields
		name = new JTextField();
		location = new JTextField();
		ethnicity = new JTextField();
		age = new JTextField();
		height = new JTextField();
		weight = new JTextField();
		size = new JTextField();
		occupation = new JTextField();
		// The labels shown come from LocalDBManager.roles, while the search uses the position of
		// the selected entry.
		role = new JComboBox(LocalDBManager.roles);
		fieldPanel.add(name);
		fieldPanel.add(location);
		fieldPanel.add(ethnicity);
		fieldPanel.add(age);
		fieldPanel.add(height);
		fieldPanel.add(weight);
		fieldPanel.add(size);
		fieldPanel.add(role);
		fieldPanel.add(occupation);
		leftPanel.add(fieldPanel, BorderLayout.CENTER);
		
		// The label and field panels are reused for the right column, which follows the same
		// row-matching rule.
		labelPanel = new JPanel(new GridLayout(0, 1, 2, 2));
		fieldPanel = new JPanel(new GridLayout(0, 1, 2, 2));
		labelPanel.add(new JLabel("Phone"));
		labelPanel.add(new JLabel("Email"));
		labelPanel.add(new JLabel("MSN"));
		labelPanel.add(new JLabel("ICQ"));
		labelPanel.add(new JLabel("AOL"));
		labelPanel.add(new JLabel("Yahoo"));
		labelPanel.add(new JLabel("Comment"));
		labelPanel.add(new JLabel("Interests"));
		labelPanel.add(new JLabel("Bio"));
		rightPanel.add(labelPanel, BorderLayout.WEST);
		
		phone = new JTextField();
		email = new JTextField();
		msn = new JTextField();
		icq = new JTextField();
		aol = new JTextField();
		yahoo = new JTextField();
		comment = new JTextField();
		interests = new JTextField();
		bio = new JTextField();
		fieldPanel.add(phone);
		fieldPanel.add(email);
		fieldPanel.add(msn);
		fieldPanel.add(icq);
		fieldPanel.add(aol);
		fieldPanel.add(yahoo);
		fieldPanel.add(comment);
		fieldPanel.add(interests);
		fieldPanel.add(bio);
		rightPanel.add(fieldPanel, BorderLayout.CENTER);
		
		// extras: create 'ignore blocked users' checkbox and add to rightPanel
		ignoreBlocked = new JCheckBox("ignore blocked users");
		// Ticked by default, so blocked users are left out of form searches unless the user
		// unticks it.
		ignoreBlocked.setSelected(true);
		rightPanel.add(ignoreBlocked, BorderLayout.SOUTH);
		
		// left and right panels inserted into two panels to stop vertical stretching
		JPanel lpanel = new JPanel(new BorderLayout());
		// Placing each column in the NORTH of its own BorderLayout panel keeps its rows at their
		// preferred height instead of stretching to fill the grid cell.
		lpanel.add(leftPanel, BorderLayout.NORTH);
		JPanel rpanel = new JPanel(new BorderLayout());
		rpanel.add(rightPanel, BorderLayout.NORTH);
		
		// add main panels to mainPanel
		mainPanel.add(lpanel);
		mainPanel.add(rpanel);
		
		// put mainPanel into searchPanel
		searchPanel.add(mainPanel, BorderLayout.CENTER);

		// create 'search' button
		JPanel southPanel = new JPanel(new BorderLayout(5,5));
		
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		JButton btn = new JButton("Search");
		btn.addActionListener(this);
		btn.setActionCommand("search");
		p.add(btn);
		
		// put into southPanel
		southPanel.add(p, BorderLayout.CENTER);
		
		// add quick search options
		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		
		JPanel qsPanel = new JPanel(new BorderLayout());
		
		// The combo index is what quickSearchUsers uses to pick the matching entry in
		// quickSearchSQL.
		quickSearchBox = new JComboBox(quickSearchLabels);
		// fix the width of quickSearchBox, keeping its own preferred height
		quickSearchBox.setPreferredSize(new Dimension(200, quickSearchBox.getPreferredSize().height));
		qsPanel.add(quickSearchBox, BorderLayout.CENTER);
		btn = new JButton("Go");
		btn.addActionListener(this);
		btn.setActionCommand("quickSearch");
		qsPanel.add(btn, BorderLayout.EAST);
		p.add(qsPanel);
		
		// put into southPanel
		southPanel.add(p, BorderLayout.EAST);
		
		searchPanel.add(southPanel, BorderLayout.SOUTH);
		
		return searchPanel;
	}

}

/*
 * Runs one chat channel's window: the conversation pane, a user list with selectable views, the
 * input line, and a pane showing the selected user's bio and picture. Callers report joins, parts,
 * blocks, bio changes and incoming messages. The matching methods update four parallel user lists
 * (all, normal, blocked, picture), then mirror the list chosen by currentView into the JList's
 * DefaultListModel and refresh the counts label. Typed text goes through sendText, which either
 * sends it to the channel and echoes it locally, or runs it as a slash command. A viewport
 * listener, fed by the pane's truncation callback, keeps the conversation pinned to the bottom
 * unless the user has scrolled up.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing frame for one channel; it also listens for its own actions, statement-combo selections,
 * user changes and text-pane truncation.
 */
public class ChannelDialog extends JFrame implements ActionListener,
	ItemListener, UserChangedListener, TextPaneTruncatedListener {

    Channel channel;

    /**
     * Every user currently in the channel; new joiners go to the front, users present at entry are
     * appended.
     */
    ArrayList users;
    /**
     * Users classed as blocked; they never enter the normal or picture lists.
     */
    private ArrayList blocked;
    /**
     * Users not blocked; in local mode only these users' messages are shown and only their nicks
     * are tab-completed.
     */
    ArrayList normal;
    /**
     * Subset of normal users whose image string is non-empty; backs the "pic only" view.
     */
    private ArrayList pics;

    private CustomTextPane text;
    private JEditorPane statusLabel;
    private JLabel statsLabel;
    JTextField input;
    JList userList;
    /**
     * Time the dialog was built, exposed through getSessionStart.
     */
    private Date sessionStarted;
    /**
     * Counts users who were already in the room on entry (joins reported with announce false).
     */
    private int userCountStart;
    ComInterface comm;
    GcomFramework gcom;
    private ImageButton imageButton;
    private JComboBox insertStatement;
    User selectedUser = null;
    /**
     * Scrollbar maximum seen at the last viewport change; a different maximum means content was
     * added or removed.
     */
    private int lastMax;
    /**
     * Scrollbar value seen at the last viewport change; compared against the current value to
     * detect user scrolling.
     */
    private int lastValue;
    /**
     * True while the view should follow new text; set by scrolling to the bottom or "/unlock",
     * cleared by scrolling up or "/lock".
     */
    private boolean stayAtBottom;
    /**
     * First holds the user-list scroll pane and is then replaced by the conversation scroll pane,
     * so all later uses, including the arrow-key handler, act on the conversation.
     */
    JScrollPane scroll;
    /**
     * Nicks, not User objects, of the users present when the channel was entered.
     */
    private ArrayList usersAtStart;

    /**
     * One of ALL_USERS, NORMAL_USERS, BLOCKED_USERS, PIC_USERS; the values 0 to 3 also match the
     * order of the view combo box entries.
     */
    private int currentView;

    /**
     * Set by textPaneTruncated and cleared by the viewport listener once it sees the scroll value
     * drop.
     */
    private boolean wasTruncated = false;

    public static final int ALL_USERS = 0;
    public static final int NORMAL_USERS = 1;
    public static final int BLOCKED_USERS = 2;
    public static final int PIC_USERS = 3;

    /**
     * Self reference, used inside anonymous listeners where "this" would mean the listener object.
     */
    public ChannelDialog channelDialog;

    /**
     * Text removed from the pane by "/cls", kept so getConversation still returns the whole
     * session.
     */
    private StringBuffer conversation;

    public ChannelDialog(Channel channel, ComInterface comm, GcomFramework gcom) {
	super(channel.getName() + " - " + channel.getFullName() + " - " +
	      channel.getAssignedID() + " - " +
	      VariableStore.account.getLogin());
	this.setIconImage(new ImageIcon(getClass().getResource("/icons/icon_channel.gif")).getImage());
	this.channelDialog = this;
	
	users = new ArrayList();
	blocked = new ArrayList();
	normal = new ArrayList();
	pics = new ArrayList();
	conversation = new StringBuffer();

	// Only local mode honours the stored "pic only" preference; otherwise the list starts on the
	// normal view.
	if (VariableStore.localMode) {
	    if (VariableStore.showPicOnly)
		currentView = PIC_USERS;
	    else
		currentView = NORMAL_USERS;
	} else
	    currentView = NORMAL_USERS;

	this.channel = channel;
	this.comm = comm;
	this.gcom = gcom;
	sessionStarted = new Date();
	userCountStart = 0;
	lastMax = 0;
	lastValue = 0;
	stayAtBottom = true;

	usersAtStart = new ArrayList();

	// Builds the components last, because the list and pane setup read currentView and the user
	// lists.
	initComponents();

	System.out.println("model class check after init: " + userList.getModel().getClass().getName());
    }

    public Date getSessionStart() {
	return sessionStarted;
    }

    public int getUserCountStart() {
	return userCountStart;
    }

    /**
     * Counts the rows shown, so the result depends on the current view, not on the total number of
     * users.
     */
    public int getUserCount() {
	return userList.getModel().getSize();
    }

    /**
     * A plain join counts as a new arrival and is announced.
     */
    public void userJoined(User user) {
	userJoined(user, true);
    }

    public ArrayList getUsers() { return users; }
    public ArrayList getUsersAtStart() { return usersAtStart; }

    /**
     * Moves the visible text into the conversation buffer before clearing the pane.
     */
    private void clearScreen() {
	conversation.append(text.getText());
	text.setText("");
    }

    /**
     * Example: after "/cls" with buffer "a\n" and pane "b\n", returns "a\n\nb\n".
     */
    public String getConversation() {
	return conversation.toString() + "\n" + text.getText();
    }

    public Channel getChannel() {
	return channel;
    }

    /**
     * Drops the user from all four lists and from the displayed model; removal goes by equals.
     */
    private void removeUser(User user) {
	normal.remove(user);
	blocked.remove(user);
	pics.remove(user);
	users.remove(user);
	((DefaultListModel)userList.getModel()).removeElement(user);
    }

    /**
     * An index of -1 means append at the end of each list.
     */
    private void addUser(User user, int type) {
	addUser(user, type, -1);
    }

    /**
     * Adds to users if absent, then to the list for the given type, and finally to the visible
     * model when the current view should show it. A non-negative index inserts at that position in
     * every list and in the model.
     */
    private void addUser(User user, int type, int index) {
	if (!users.contains(user)) {
	    if (index >= 0)
		users.add(index, user);
	    else
		users.add(user);
	}

	switch(type) {
	case NORMAL_USERS:

	    if (!normal.contains(user)){
		if (index >= 0)
		    normal.add(index, user);
		else
		    normal.add(user);
	    }

	    // Normal users with a non-empty image are also added to the picture list; blocked users
	    // are not.
	    if (user.getImage() != null && user.getImage().length() > 0 &&
		!pics.contains(user)){
		if (index >= 0)
		    pics.add(index, user);
		else
		    pics.add(user);
	    }

	    break;

	case BLOCKED_USERS:

	    if (!blocked.contains(user)){

		if (index >= 0)
		    blocked.add(index, user);
		else
		    blocked.add(user);
	    }

	    break;
	}

	// Shown when the view matches the type, is "all", or is "pic only". In the picture view, any
	// user with a non-empty image passes, whatever the type, and the contains check stops
	// duplicate rows.
	if ((currentView == type ||
	     currentView == ALL_USERS ||
	     currentView == PIC_USERS) &&
	    (currentView != PIC_USERS ||
	     (currentView == PIC_USERS &&
	      user.getImage() != null &&
	      user.getImage().length() > 0)) &&
	    !((DefaultListModel)userList.getModel()).contains(user)){
	    if (index >= 0)
		((DefaultListModel)userList.getModel()).insertElementAt(user,
									index);
	    else
		((DefaultListModel)userList.getModel()).addElement(user);
	}
    }

    /**
     * Every displayed line goes through here, so the channel log, when enabled, gets the same
     * lines as the pane.
     */
    final void addText(String line) {
	text.append(line);
	
	if (VariableStore.saveChannelLog)
	    IOManager.saveChannelLog(channel, line);
    }

    /**
     * announce true means a live arrival, which goes to the top of the lists. False means the user
     * was already present when the room was entered, and is appended and counted in
     * userCountStart. The listener registered here lets userChanged refresh the bio pane.
     */
    public void userJoined(User user, boolean announce) {
	boolean atStart = !announce; // in the room's list when it was joined
	user.addChangedListener(this);
	if (announce) {
	    // Reset so that only a non-blocked arrival produces the "entered" line; a blocked one gets
	    // the optional blocked notice instead.
	    announce = false;
	    // Adding here first is harmless, since addUser skips users already in the list.
	    users.add(0, user);

	    if (GcomUtils.isBlockedUser(user)) {
		addUser(user, BLOCKED_USERS, 0);

		gcom.blockUser(user.getNick());

		if (VariableStore.announceBlocked)
		    addText("*** blocked user entered room: " + user.getNick() +
			    "\n");
	    } else {
		addUser(user, NORMAL_USERS, 0);
		announce = true;
	    }

	} else {
	    users.add(user);

	    // Stored by nick, for getUsersAtStart.
	    usersAtStart.add(user.getNick());
	    
	    if (GcomUtils.isBlockedUser(user)) {
		addUser(user, BLOCKED_USERS);
		gcom.blockUser(user.getNick());
	    } else
		addUser(user, NORMAL_USERS);
	}

	// Reselects the previously selected user after the model changed, so the selection stays on
	// that user rather than on a row position.
	User selected = (User)userList.getSelectedValue();
	if (selected != null)
	    userList.setSelectedValue(selected, false);

	if (announce && (!VariableStore.localMode || VariableStore.showJoin)) {
	    // removing hyperlinks from bio

	    String bio = user.getBio();
	    int index = 0;

	    // Replaces each anchor with its link text. Example: "hi <a href=\"x\">site</a>!" finds the
	    // anchor at 3, keeps "hi ", takes "site" between "\">" and "</a>", then the rest, giving
	    // "hi site!". The search then resumes one character further on.
	    while ((index = bio.indexOf("<a href", index)) >= 0) {
		bio = bio.substring(0, index) + bio.substring(bio.indexOf("\">", index) + 2, bio.indexOf("</a>", index)) + bio.substring(bio.indexOf("</a>", index) + 4);
		index++;
	    }
	    
	    if (VariableStore.showBio)
		addText("--> " + user.getNick() + " entered: " + bio + "\n");
	    else
		addText("--> " + user.getNick() + " entered.\n");
	} else if (atStart)
	    userCountStart++;

	updateStatsLabel();
    }
	
    /**
     * Unregisters the change listener, removes the user everywhere, keeps a sensible selection and
     * optionally announces the departure.
     */
    public void userParted(User user) {
	user.removeChangedListener(this);

	User selected = (User)userList.getSelectedValue();
	int selectedIndex = userList.getSelectedIndex();

	boolean announce = true;

	// In local mode only departures of normal users are announced, so blocked users leave
	// silently.
	if (VariableStore.localMode)
	    announce = normal.contains(user);
	else
	    announce = users.contains(user);

	removeUser(user);

	// If the leaving user was selected, the same index now points at the next user. If it was the
	// last row, the previous one is used. Example: five rows, index 4 leaves, the count becomes 4,
	// so index 3 is selected.
	if (selected != null) {
	    if (!selected.equals(user))
		userList.setSelectedValue(selected, false);
	    else {
		if (selectedIndex < getUserCount()) {
		    userList.setSelectedIndex(selectedIndex);
		} else
		    if (selectedIndex > 0)
			userList.setSelectedIndex(selectedIndex -1);
	    }
	}

	if (announce && VariableStore.showPart)
	    addText("<-- " + user.getNick() + " left\n");
	updateStatsLabel();
    }

    public void sendNotice(String notice) {
	addText("*** " + notice + "\n");
    }

    /**
     * Finds the user with this nick (the last match if several) and moves them to the blocked
     * list, keeping the selection as userParted does. Counts are refreshed even when no user
     * matches.
     */
    public void blockUser(String user) {
	User selected = (User)userList.getSelectedValue();
	int selectedIndex = userList.getSelectedIndex();

	User u = null;
	for (int i = 0; i < users.size(); i++)
	    if (((User)users.get(i)).getNick().equals(user)) {
		u = (User)users.get(i);
	    }
	
	if (u != null) {
	    removeUser(u);
	    addUser(u, BLOCKED_USERS);

	    if (selected != null) {
		if (!selected.equals(u))
		    userList.setSelectedValue(selected, false);
		else {
		    if (selectedIndex < getUserCount()) {
			userList.setSelectedIndex(selectedIndex);
		    } else
			if (selectedIndex > 0)
			    userList.setSelectedIndex(selectedIndex -1);
		}
	    }
	}

	updateStatsLabel();
    }

    /**
     * Moves a known user back to the normal list and clears their blocked flag; does nothing to a
     * user already on the normal list.
     */
    public void unblockUser(String user) {
	User u = null;
	for (int i = 0; i < users.size(); i++)
	    if (((User)users.get(i)).getNick().equals(user)) {
		u = (User)users.get(i);
	    }
	
	if (u != null && !normal.contains(u)){
	    u.setBlocked(false);
	    removeUser(u);
	    addUser(u, NORMAL_USERS);
	}
	
	updateStatsLabel();
    }

    /**
     * Marks the selected user as not allowed and asks the framework to block them; the lists here
     * are not changed by this method itself.
     */
    final void blockUser() {
	User u = (User)userList.getSelectedValue();

	if (u != null) {
	    u.setAllowed(false);
	    gcom.blockUser(u.getNick());
	}
    }

    final void unblockUser() {
	User u = (User)userList.getSelectedValue();

	if (u != null) {
	    gcom.unblockUser(u.getNick());
	}
    }

    /**
     * Builds a throwaway User from the nick and looks it up with contains, so the answer depends
     * on how User.equals compares users.
     */
    public boolean isOnNormalList(String user) {
	User u = new User(user, true);
	return normal.contains(u);
    }

    /**
     * Precondition: msg is non-empty, since its first character is read at once. If msg starts and
     * ends with the action character, returns nick plus the text after the first space, minus the
     * closing character. Example: actionChar+"ACTION waves"+actionChar from "bob" gives "bob
     * waves". Otherwise returns null.
     */
    final String getActionMessage(String nick, String msg) {
	String actionMessage = null;
	if (msg.charAt(0) == VariableStore.actionChar &&
	    msg.charAt(msg.length() -1) == VariableStore.actionChar) {
	    actionMessage = nick + " " +
		msg.substring(msg.indexOf(" ") + 1, msg.length() -1);
	}

	return actionMessage;
    }

    public void messageReceived(String origin, String message) {
	// in local mode only messages from users on the normal list are shown

	if (VariableStore.localMode) {
	    boolean messageDelivered = false;

	    // Looks for the sender among normal users; the loop stops at the first match whether the
	    // message is shown or blocked.
	    for (int i = 0; i < normal.size(); i++) {
		if (origin.equals(((User)normal.get(i)).getNick())) {
		    // A message matching the block filter gets its sender blocked, unless the sender is
		    // the account's own login, whose own lines are always shown.
		    if (GcomUtils.isBlockedMessage(message) &&
			!VariableStore.account.getLogin().equals(origin)) {
			User u = null;
			for (int j = 0; j < normal.size(); j++)
			    if (((User)normal.get(j)).getNick().equals(origin)) {
				u = (User)normal.get(j);
			    }

			if (u != null) {
			    gcom.blockUser(u.getNick());
			    if (VariableStore.announceBlocked) {
				addText("*** user blocked because msg sent matches filter: " +
					origin + "\n");
			    }
			}
		    } else {
			messageDelivered = true;

			String actionMessage = getActionMessage(origin, message);
			if (actionMessage != null) {
			    addText("!!!* " + actionMessage + "\n");
			} else {
			    addText(origin + ": " + message + "\n");
			}
		    }

		    break;
		}
	    }

	    // Messages from senders not on the normal list, or from senders just blocked, are kept in
	    // the shared blocked-message log, optionally prefixed with the current time.
	    if (!messageDelivered) {
		String bm = "CHANNEL (" + channel.getName() + " - " +
		    channel.getFullName() + ") from " +
		    origin + ": " + message + "\n\n";
		if (VariableStore.timestamp) {
		    bm = VariableStore.timeFormat.format(new Date()) +
			" " + bm;
		}
		VariableStore.blockedMessages.append(bm);
	    }

	} else {
	    // Outside local mode every message is shown.
	    String actionMessage = getActionMessage(origin, message);
	    if (actionMessage != null) {
		addText("!!!* " + actionMessage + "\n");
	    } else {
		addText(origin + ": " + message + "\n");
	    }
	}
    }

    /**
     * Called when a watched user changes; only the selected user's change affects the display.
     */
    public void userChanged(User u) {
	if (selectedUser != null && u.equals(selectedUser)) {
	    showSelectedUserBio();
	}
    }

    final void showSelectedUserBio() {
	// joins, parts and pictures arrive on other threads: the bio pane is written on the Swing thread only
	if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
	    javax.swing.SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			showSelectedUserBio();
		    }
		});
	    return;
	}
	if (selectedUser != null) {
	    // The nick is escaped but the bio is inserted as-is, so its markup, including links for
	    // the hyperlink listener, renders in the HTML pane.
	    statusLabel.setText(escapeHtml(selectedUser.getNick()) + ": " + selectedUser.getBio());
	    // Without an icon the button shows the word "profile" instead of a picture.
	    if (selectedUser.getIcon() == null) {
		imageButton.setImage(null);
		imageButton.setText("profile");
	    } else {
		imageButton.setImage(selectedUser.getIcon());
		imageButton.setText("");
	    }
	}
    }
	
    /**
     * Escapes the five HTML-special characters and returns "" for null. Example: "a<b" becomes
     * "a&lt;b".
     */
    private static String escapeHtml(String s) {
	if (s == null)
	    return "";
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Offers the raw bio as a starting wildcard; cancelling the dialog returns null and blocks
     * nothing.
     */
    final void blockBio(User user) {
	String bio = user.getRawBio();
	bio = JOptionPane.showInputDialog(this, "Enter the bio wildcard to block.", bio);

	if (bio != null) {
	    gcom.blockUser(user.getNick());
	    gcom.blockBio(bio);
	}
    }

    /**
     * Builds the chat pane, the input field and the user list with its listeners, the split
     * layout, the status and bio area, and the window bounds. Listeners here reach back into the
     * dialog's fields, so input and scroll must be assigned before any event arrives.
     */
    private void initComponents() {
	getContentPane().setLayout(new BorderLayout());
	
	// Closing only hides the window, so the dialog and its state survive being reopened.
	setDefaultCloseOperation(HIDE_ON_CLOSE);
	
	userList = new JList(new DefaultListModel());
	
	// automatic scrolling is suppressed; the viewport listener below
	// manages the scroll position

	 text = new CustomTextPane(VariableStore.localMode ?
				   normal : users) {
	    // An empty override, so appending text never scrolls by itself; the viewport listener
	    // decides instead.
	    public void scrollRectToVisible(Rectangle rect) {}
	};
	
	text.addTextPaneTruncatedListener(this);
	// Trimming makes the pane drop old text; the resulting truncation callback feeds the scroll
	// logic.
	text.setTrim(true);
	text.addActionListener(this);
	text.setEditable(false);
	
	text.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    input.requestFocus();
		}
	    });
	
	addWindowListener(new WindowAdapter() {
		public void windowActivated(WindowEvent e) {
		    input.requestFocus();
		}
	    });
	
	// Besides tab completion, paste is overridden to send multi-line clipboard text line by line.
	input = new JTextField() {
		/**
		   Overridden so that tab key will result in autocompletion,
		   as opposed to changing focus
		*/
		public void transferFocus() {
		    // Completes the word ending at the caret. Example: "hi jo|" scans back to the space,
		    // so userStart is 3 and part is "jo". The first nick starting with "jo", ignoring
		    // case, say "John", gives "hi John " with the caret at 3+5=8. If nothing matches, the
		    // fragment is put back lowercased.
		    String first =
			input.getText().substring(0, input.getCaretPosition());
		    String last =
			input.getText().substring(input.getCaretPosition());
		    String part;
		    int userStart;

		    for (userStart = first.length() - 1;
			 userStart >= 0 && first.charAt(userStart) != ' ';
			 userStart--) {
		    }

		    userStart++;
		    part = first.substring(userStart).toLowerCase();
		    ArrayList al = VariableStore.localMode?normal:users;
		    if (part.length() > 0) {
			for (int i = 0; i < al.size(); i++) {
			    if (((User)al.get(i)).getNick().toLowerCase().startsWith(part)) {
				part = ((User)al.get(i)).getNick() + " ";
				break;
			    }
			}

			input.setText(first.substring(0, userStart) +
				      part + last);

			input.setCaretPosition(userStart + part.length());
		    }
		}

		// Appends each clipboard line to the input and sends after every line but the last, which
		// stays in the field for editing. A failure while reading stops the paste, leaving
		// whatever was already appended.
		public void paste() {
		    Transferable trans = getToolkit().getSystemClipboard().getContents(null);

		    try {
			BufferedReader reader = new BufferedReader(DataFlavor.stringFlavor.getReaderForText(trans));

			String line = reader.readLine();

			while (line != null) {
			    input.setText(input.getText() + line);
			    line = reader.readLine();
			    if (line != null)
				sendText();
			}

			reader.close();
		    } catch (Exception e) {}
		}
	    };

	input.addKeyListener(new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
		    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			sendText();
		    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Escape hides the window and then tells each window listener that it is closing,
			// since hiding alone fires no such event.
			setVisible(false);

			// notify the window listeners as if the window
			// were being closed

			WindowListener[] listeners = getWindowListeners();

			for (int i = 0; i < listeners.length; i++) {
			    listeners[i].windowClosing(new WindowEvent(channelDialog, 1));
			}
		    } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			// Shift+Backspace removes one more character from the end, in addition to the normal
			// backspace handling.
			if (e.isShiftDown() && input.getText().length() > 0) {
			    input.setText(input.getText().substring(0, input.getText().length() - 1));
			}
		    } else if (e.getKeyCode() == KeyEvent.VK_UP) {
			// Up and Down scroll the conversation by 30 pixels, with Up clamped at 0.
			int newValue =
			    scroll.getVerticalScrollBar().getValue();
			if (newValue < 30) {
			    newValue = 0;
			} else
			    newValue -= 30;
			scroll.getVerticalScrollBar().setValue(newValue);
		    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			int newValue = scroll.getVerticalScrollBar().getValue();
			if (newValue >
			    scroll.getVerticalScrollBar().getMaximum() + 30) {
			    newValue = scroll.getVerticalScrollBar().getMaximum();
			} else
			    newValue += 30;
			scroll.getVerticalScrollBar().setValue(newValue);
		    }
		}
	    });
	
	// The list shows one selectable user at a time, drawn by the custom renderer.
	userList.setCellRenderer(new UserListCellRenderer());
	userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	userList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    if (userList.getSelectedValue() != null) {
			User u = (User)userList.getSelectedValue();
			if (selectedUser == null) {
			    selectedUser = u;
			    showSelectedUserBio();
			} else {
			    // The bio is redrawn only when a different nick is selected, not on repeated
			    // selection of the same user.
			    if (!u.getNick().equals(selectedUser.getNick())) {
				selectedUser = u;
				showSelectedUserBio();
			    }
			}
		    }
		}
	    });

	userList.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
		    // The popup trigger may come on press or on release depending on the platform, so both
		    // are checked. The row under the pointer is selected on press so that any menu acts on
		    // the clicked user.
		    evaluateMouse(e);

		    userList.setSelectedIndex(userList.locationToIndex(e.getPoint()));
		    Object o = userList.getSelectedValue();
		    
		    if (o != null) {
			if (selectedUser == null ||
			    !selectedUser.equals(o)) {
			    selectedUser = (User)o;
			    showSelectedUserBio();
			}
		    }
		}

		public void mouseReleased(MouseEvent e) {
		    evaluateMouse(e);
		}

		private void evaluateMouse(MouseEvent e) {
		    // The user popup menu exists only in local mode.
		    if (e.isPopupTrigger() && VariableStore.localMode) {
			ActionMenu menu = new ActionMenu();
			menu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				    if (userList.getSelectedValue() != null) {
					// "useraction" items resolve their text for the selected nick, echo it locally
					// as an action or plain line, then send it to the channel. Other items carry
					// an event name as their source.
					if (e.getActionCommand().equals("useraction")) {
					UserAction action =
					    (UserAction)e.getSource();
					String actionMessage =
					    action.resolve(((User)userList.getSelectedValue()).getNick());

					String am = getActionMessage(VariableStore.account.getLogin(), actionMessage);

					if (am != null) {
					    addText("!!!* " + am + "\n");
					} else {
					    addText(VariableStore.account.getLogin() + ": " + actionMessage + "\n");
					}

					comm.sendChannelMessage(channel,
								actionMessage);
				    } else {

					String event = (String)e.getSource();

					if (event.equals("BLOCK")) {
					    blockUser();
					}
					else if (event.equals("BLOCKBIO")) {
					    blockBio((User)userList.getSelectedValue());
					}
					else if (event.equals("PERMBLOCK")) {
					    ((User)userList.getSelectedValue()).setPermanentBlocked(true);
					    blockUser();
					}
					else if (event.equals("PERMUNBLOCK")) {
					    ((User)userList.getSelectedValue()).setPermanentBlocked(false);
					    unblockUser();
					}
					else if (event.equals("ALLOW")) {
					    ((User)userList.getSelectedValue()).setAllowed(true);
					    unblockUser();
					}
					else if (event.equals("UNBLOCK")) {
					    unblockUser();
					}
					else if (event.equals("ADDFRIEND")) {
					    gcom.addFriend(((User)userList.getSelectedValue()).getNick());
					}
					else if (event.equals("DETAILS")) {
					    new UserDetails((User)userList.getSelectedValue(), gcom);
					} else if (event.equals("PROFILE")) {
					    GcomUtils.openInBrowser(VariableStore.profileURLPrefix + ((User)userList.getSelectedValue()).getNick());
					} else if (event.equals("BUDDY")) {
					    gcom.addBuddyRequest((User)userList.getSelectedValue());
					    JOptionPane.showMessageDialog(channelDialog , "Buddy request was sent to " + ((User)userList.getSelectedValue()).getNick() + "!", "Buddy request sent",
									  JOptionPane.INFORMATION_MESSAGE);
					} else if (event.equals("HOTLIST")) {
					    gcom.addHotlistRequest((User)userList.getSelectedValue());
					}
				    }
                                      }
				}
			    });
			menu.show(userList, e.getX(), e.getY());
		    }
		}

		public void mouseClicked(MouseEvent e) {
		    // A double-click opens a private chat with the selected user; a null result reports
		    // the user as invalid.
		    if (e.getClickCount() == 2) {
			User u = (User)userList.getSelectedValue();
			if (u != null) {
			    if (gcom.getPrivateChat(u, true) == null)
				GcomUtils.notifyUserInvalid(u, channelDialog);
			}
		    }
		}
	    });

	JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	scroll = new JScrollPane(userList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					       JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	// The user list gets 300 pixels when thumbnails are shown and 150 otherwise, as both preferred
	// and minimum width.
	scroll.setPreferredSize(new Dimension(VariableStore.showThumbnails ? 300 : 150,
					      (int)scroll.getPreferredSize().getHeight()));
	scroll.setMinimumSize(new Dimension(VariableStore.showThumbnails ? 300 : 150,
					    (int)scroll.getPreferredSize().getHeight()));

	JPanel p = new JPanel(new BorderLayout(5, 5));
	p.add(scroll, BorderLayout.CENTER);

	// Local mode adds the view selector, whose indexes match the view constants. Choosing "normal"
	// or "pic only" also stores the picture preference.
	if (VariableStore.localMode) {
	    String[] listItems = { "all", "normal", "blocked", "pic only" };
	    JComboBox viewBox = new JComboBox(listItems);
	    viewBox.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent e) {
			int index = ((JComboBox)e.getSource()).getSelectedIndex();

			switch (index) {
			case 0:
			    currentView = ALL_USERS;
			    updateListData();
			    break;
			case 1:
			    currentView = NORMAL_USERS;
			    VariableStore.showPicOnly = false;
			    updateListData();
			    break;
			case 2:
			    currentView = BLOCKED_USERS;
			    updateListData();
			    break;
			case 3:
			    currentView = PIC_USERS;
			    VariableStore.showPicOnly = true;
			    updateListData();
			    break;
			}
		    }
		});

	    // Applying the initial view fires the item listener, which fills the list for that view.
	    viewBox.setSelectedIndex(currentView);
	    p.add(viewBox, BorderLayout.NORTH);
	}

	split.setRightComponent(p);

	scroll = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	// If the scrollbar maximum is unchanged, the user moved the view; the listener records the
	// value and stays at the bottom only if value >= maximum - visible amount. Example: maximum
	// 1000, visible 200, value 800 keeps following. If the maximum changed, text was added or
	// trimmed; it records the new maximum and, when following, jumps to the bottom.
	scroll.getViewport().addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    // After a truncation the value drops; resetting lastValue then keeps that drop from
		    // being read as the user scrolling up.
		    if (lastValue > scroll.getVerticalScrollBar().getValue()
			&& wasTruncated) {
			lastValue = scroll.getVerticalScrollBar().getValue();
			wasTruncated = false;
		    }

		    if (lastMax == scroll.getVerticalScrollBar().getMaximum()) {
			if (lastValue != scroll.getVerticalScrollBar().getValue()) {
			    lastValue = scroll.getVerticalScrollBar().getValue();
			    stayAtBottom =
				lastValue >= scroll.getVerticalScrollBar().getMaximum() -
				scroll.getVerticalScrollBar().getVisibleAmount();
			}
		    } else {
			lastMax = scroll.getVerticalScrollBar().getMaximum();
			if (stayAtBottom) {
			    scroll.getVerticalScrollBar().setValue(lastMax - scroll.getVerticalScrollBar().getVisibleAmount());
			}
		    }
		}
	    });

	split.setLeftComponent(scroll);
	
	// the chat area on the left receives all extra space on resize

	split.setResizeWeight(1.0);
	
	statusLabel = new JEditorPane("text/html", "") {
		public void scrollRectToVisible(Rectangle rect) {}
	    };
	
	statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
	statusLabel.setPreferredSize(new Dimension((int)statusLabel.getPreferredSize().getWidth(), 70));
	statusLabel.setEditable(false);
	statusLabel.setBackground(getBackground());
	statusLabel.setBorder(null);
	
	statusLabel.addHyperlinkListener(new SimpleLinkListener());

	// Widens the insets of the bio pane by 5 pixels on each side.
	statusLabel.getInsets().top += 5;
	statusLabel.getInsets().left += 5;
	statusLabel.getInsets().bottom += 5;
	statusLabel.getInsets().right += 5;
	
	imageButton = new ImageButton();
	imageButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
	imageButton.setPreferredSize(new Dimension(70, 70));
	imageButton.addActionListener(this);
	imageButton.setActionCommand("showprofile");
	imageButton.setBorder(null);
	
	JPanel statusPanel = new JPanel(new BorderLayout());
	
	// Index 0 is a placeholder label; the stored statements follow it.
	Object[] stmts = new Object[VariableStore.statements.size() + 1];
	stmts[0] = "Select statement";
	
	for (int i = 0; i < VariableStore.statements.size(); i++)
	    stmts[i+1] = VariableStore.statements.get(i);
	
	insertStatement = new JComboBox(stmts);
	insertStatement.addItemListener(this);
	
	JPanel inputPanel = new JPanel(new BorderLayout());
	inputPanel.add(input, BorderLayout.CENTER);

	// The statement selector is added only outside local mode.
	if (!VariableStore.localMode)
	    inputPanel.add(insertStatement, BorderLayout.EAST);
	
	statusPanel.add(inputPanel, BorderLayout.NORTH);
	
	JScrollPane statusScroll = new JScrollPane(statusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	statusScroll.setBorder(new LineBorder(Color.black));
	statusPanel.add(statusScroll, BorderLayout.CENTER);
	
	JPanel south = new JPanel(new BorderLayout());
	south.add(statusPanel, BorderLayout.CENTER);
	south.add(imageButton, BorderLayout.WEST);

	statsLabel = new JLabel(channel.getName() + " - " +
				channel.getFullName() + " - " +
				VariableStore.account.getLogin());
	south.add(statsLabel, BorderLayout.SOUTH);
	
	// Fills the list for the current view now that all components exist.
	updateListData();
	
	getContentPane().add(split, BorderLayout.CENTER);
	getContentPane().add(south, BorderLayout.SOUTH);
	
	// Local mode restores saved bounds for this channel's ID; otherwise a fixed size is used.
	if (VariableStore.localMode)
	    setBounds(GcomUtils.requestBounds("windowChannel:" + channel.getID()));
	else
	    setBounds(70, 70, 500, 400);
    }

    public void textPaneTruncated() {
	wasTruncated = true;
    }

    /**
     * Example: three normal and one blocked user give "normal: 3    blocked: 1    total: 4".
     */
    private void updateStatsLabel() {
	statsLabel.setText("normal: " + normal.size() + "    " +
			   "blocked: " + blocked.size() + "    " +
			   "total: " + users.size());
    }

    /**
     * Empties all four lists and the visible model so the server's fresh join reports can rebuild
     * them. usersAtStart and userCountStart are left as they were.
     */
    public void rejoined() {
	addText("*** reconnected to server and rejoined this channel ***\n");
	users.clear();
	pics.clear();
	blocked.clear();
	normal.clear();
	updateListData();
    }

    /**
     * Rebuilds the model from the list for currentView; rows are the same User objects held in the
     * lists.
     */
    private void updateListData() {
	ArrayList newUsers = null;

	switch (currentView) {
	case ALL_USERS:
	    newUsers = users;
	    break;
	case NORMAL_USERS:
	    newUsers = normal;
	    break;
	case BLOCKED_USERS:
	    newUsers = blocked;
	    break;
	case PIC_USERS:
	    newUsers = pics;
	    break;
	}

	DefaultListModel model = ((DefaultListModel)userList.getModel());

	model.clear();
	
	for (int i = 0; i < newUsers.size(); i++) {
	    model.addElement(newUsers.get(i));
	}
    }

    /**
     * Copies the new bio, image and client flag onto the stored user equal to the given one. The
     * bio pane is refreshed when the selected nick matches, ignoring case.
     */
    public void bioChanged(User user) {
	if (users.contains(user)) {
	    User u = (User)users.get(users.indexOf(user));
	    u.setBio(user.getBio());
	    u.setImage(user.getImage());
	    u.setGcccUser(user.isGcccUser());
	    User selected = (User)userList.getSelectedValue();
	    if (selected != null)
		if (selected.getNick().equalsIgnoreCase(user.getNick()))
		    showSelectedUserBio();
	}
    }

    public void itemStateChanged(ItemEvent e) {
	if (e.getStateChange() == ItemEvent.SELECTED) {
	    // Reached only for real statements, because the reset to the placeholder below runs with
	    // this listener removed.
	    StatementList sl = (StatementList)insertStatement.getSelectedItem();
	    StatementPicker p = new StatementPicker(this, sl);
	    
	    // A statement chosen in the picker is appended to whatever is already typed.
	    if (p.getStatement() != null)
		input.setText(input.getText() + p.getStatement());
            
	    p.dispose();
            
            /* we do the remove listener, reset to 0, and re-add listener
               procedure so that this method does not get called again
               when "select statement" is selected again later on
               */
	    
            insertStatement.removeItemListener(this);
            insertStatement.setSelectedIndex(0);
            insertStatement.addItemListener(this);                        
	}
    }

    private void showProfile() {
	if (selectedUser != null)
	    new ProfileDialog(selectedUser, gcom, comm);
    }
	
    /**
     * Plain text and "/me " are sent to the channel and echoed through messageReceived, so in
     * local mode the echo appears only if the own login is on the normal list. "/me x" becomes
     * actionChar+"ACTION x"+actionChar. Other slash commands are matched by prefix; unknown ones
     * go to the framework, and any reply is shown. The input is cleared whenever it was non-empty.
     */
    final void sendText() {
	String text = input.getText();

	if (text.length() > 0) {

	    // text starting with "/" is treated as a command,
	    // except for "/me "
	    
	    if (!text.startsWith("/") || text.toLowerCase().startsWith("/me ")) {

		if (text.toLowerCase().startsWith("/me "))
		    text = VariableStore.actionChar + "ACTION " + text.substring(4) + VariableStore.actionChar;

		comm.sendChannelMessage(channel, text);
		messageReceived(VariableStore.account.getLogin(), text);
	    }
	    else if (text.toLowerCase().startsWith("/cls")) {
		clearScreen();
	    }
	    else if (text.toLowerCase().startsWith("/lock")) {
		stayAtBottom = false;
	    }
	    else if (text.toLowerCase().startsWith("/unlock")) {
		stayAtBottom = true;
	    }
	    else {
		text = gcom.evaluateCommand(text, null);
		if (text != null) {
		    addText("*** " + text + "\n");
		}
	    }

	    input.setText("");
	}
    }

    /**
     * "showprofile" comes from the picture button. "userClicked" carries a nick from the text pane
     * and selects that user only in the all or normal views. "linkClicked" opens the link in the
     * browser.
     */
    public void actionPerformed(ActionEvent e) {
	if (e.getActionCommand().equals("showprofile"))
	    showProfile();
	else if (e.getActionCommand().equals("userClicked")) {
	    User u = new User(e.getSource().toString(), true);

	    if (currentView == ALL_USERS) {
		if (users.contains(u))
		    userList.setSelectedValue(u, true);
	    } else if (currentView == NORMAL_USERS) {
		if (normal.contains(u))
		    userList.setSelectedValue(u, true);
	    }
	} else if (e.getActionCommand().equals("linkClicked"))
	    GcomUtils.openInBrowser(e.getSource().toString());
    }    
}

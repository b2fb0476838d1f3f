/*
 * Runs the client's startup and then acts as the hub between the chat layer and the windows.
 * start() repeats the login dialog until the website returns a chat password. It then fills the
 * shared VariableStore with the account, the website settings and the stored preferences, builds
 * the main window and only after that creates the Communicator. From then on the Communicator
 * calls the GUIInterface methods here, which route each event to the channel window found by
 * channel, to the private chat keyed by nick or to the friends dialog. Open channel windows, open
 * chats and one User object per nick are kept across a reconnect, when every open channel is
 * joined again.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The main window and the program's start: logs into the website, opens the profile database,
 * loads the settings and joins the chat layer (Communicator) to the channel, chat and friends
 * windows.
 */
public class GcomFramework extends JFrame implements GUIInterface, ActionListener
{
	/**
	 * Assigned last in start() inside synchronized(this), so it stays null until then; the close
	 * handler checks for that.
	 */
	private Communicator comm;
	private JTree channelTree;
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode memberNode;
	private JLabel statusLabel;
	private JButton joinButton;
	private JoinMenu joinMenu;
	private ActionAway actionAway;
	private ActionSound actionSound;
	private JFrame blockedMessagesFrame;
	private FriendsDialog friendsDialog;
	/**
	 * Every open ChannelDialog. A window is added when its channel is first joined and removed
	 * when it closes, and each lookup is a linear scan.
	 */
	private Vector channelDialogs = new Vector();
	/**
	 * Open private chats keyed by nick, at most one per nick.
	 */
	private Hashtable chats = new Hashtable();
	/**
	 * The session's User objects keyed by nick and sorted by it; entries are added only through
	 * getUser.
	 */
	private TreeMap users = new TreeMap();
	/**
	 * False until the first connection, so only a later connection triggers the rejoin in
	 * setConnected.
	 */
	private boolean wasConnected = false;

	public static void main(String[] args)
	{
		// The first argument sets the host name and the second the port; a port that is not a
		// number makes parseInt throw before any window opens.
		if (args.length > 0)
			VariableStore.hostName = args[0];
		if (args.length > 1)
			VariableStore.port = Integer.parseInt(args[1]);
		new GcomFramework().start();
	}

	public GcomFramework()
	{
		super("gccc " + VariableStore.version);
		// Published at construction so other classes can reach this window through VariableStore.
		VariableStore.gcom = this;
	}

	/**
	 * Login dialog until the website accepts the member, then the profile, settings and the chat
	 * layer. Ends early when the Optimizer has to upgrade the profile first.
	 */
	public void start()
	{
		UserLogin login = new UserLogin(this);
		HttpCommunicator httpCom;
		// Each pass shows the login dialog again, and the loop is left only when the website login
		// yields a chat password.
		while (true) {
			login.setVisible(true);
			// When the profile must be upgraded first, start returns without building anything.
			if (VariableStore.updateRequired)
				return;
			if (!login.isAuthenticated())
				System.exit(0);
			VariableStore.localMode = login.localOnly();
			VariableStore.profileLocation = login.getProfileLocation();
			VariableStore.account = new Account(login.getUserName(), login.getPassword());
			httpCom = new HttpCommunicator(login.getUserName(), login.getPassword());
			// A null chat password means the website refused the login or could not be reached;
			// the error is shown and the dialog reopens.
			if (httpCom.getPassword() != null)
				break;
			JOptionPane.showMessageDialog(login, "Could not login to gay.com", "login error", JOptionPane.ERROR_MESSAGE);
		}
		login.dispose();
		VariableStore.splash.setVisible(true);
		// Fresh shared collections for this session; the account map starts with only the
		// logged-in account.
		VariableStore.accounts = new TreeMap();
		VariableStore.accounts.put(VariableStore.account.getLogin(), VariableStore.account);
		VariableStore.bios = new TreeMap();
		VariableStore.statements = new ArrayList();
		VariableStore.privateReasons = new ArrayList();
		VariableStore.channels = new TreeMap();
		VariableStore.httpCom = httpCom;
		// Any failure in this block is printed and startup goes on, leaving config empty or the
		// later values unset.
		try {
			VariableStore.splash.setStatus("retrieving settings from gay.com...");
			VariableStore.config = new Properties();
			VariableStore.config.load(new ByteArrayInputStream(httpCom.getConfig().getBytes()));
			VariableStore.account.setImage(httpCom.getImage());
			VariableStore.account.setIrcPassword(httpCom.getPassword());
			// Connecting a UDP socket sends no packet. It only makes the system pick the local
			// interface that routes to the chat host, and that interface's address is read as the
			// external IP.
			DatagramSocket socket = new DatagramSocket();
			socket.connect(InetAddress.getByName(VariableStore.hostName), VariableStore.port);
			VariableStore.externalIP = socket.getLocalAddress().getHostAddress();
			socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		VariableStore.splash.setStatus("opening database...");
		IOManager.createFolders();
		LocalDBManager.initDatabase();
		// Called before the reads below, which all go through LocalDBManager.
		LocalDBManager.waitForInit();
		// An old settings.dat in the profile folder under the working directory is imported once
		// and then deleted.
		if (new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation + File.separator + "settings.dat").exists()) {
			VariableStore.splash.setStatus("importing settings of an older version...");
			// the import replaces the settings table: defaults the old file lacks are kept
			Properties kept = LocalDBManager.getSettings();
			Import.importSettings(VariableStore.profileLocation);
			// Imported values overwrite the kept ones, and keys found only among the kept ones
			// survive: kept {a=1, b=2} plus imported {b=3} gives {a=1, b=3}.
			kept.putAll(LocalDBManager.getSettings());
			LocalDBManager.setSettings(kept);
			IOManager.deleteOldFiles();
			IOManager.deleteFile("settings.dat");
		}
		// Settings come first because they choose the look and feel, which Swing applies only to
		// components built after it is set.
		loadSettings();
		initComponents();
		// propertiesLoaded is synchronized on this and uses comm, so a call from another thread
		// waits until the field is assigned.
		synchronized (this) {
			comm = new Communicator(this, this);
		}
	}

	/**
	 * A missing key gives the default. Otherwise only "true" in any case counts, so "TRUE" is true
	 * while "yes" or "1" is false.
	 */
	private static boolean isSet(String key, boolean value)
	{
		String setting = VariableStore.properties.getProperty(key);
		return setting == null ? value : setting.equalsIgnoreCase("true");
	}

	/**
	 * Each missing key keeps the value VariableStore already holds.
	 */
	private void loadSettings()
	{
		Properties p = LocalDBManager.getSettings();
		// This same Properties object is written back on close and when the bio changes, so edits
		// made through VariableStore.properties persist.
		VariableStore.properties = p;
		VariableStore.announceBlocked = isSet("announceBanned", VariableStore.announceBlocked);
		VariableStore.javaLookAndFeel = isSet("javaLook", VariableStore.javaLookAndFeel);
		VariableStore.timestamp = isSet("timestamp", VariableStore.timestamp);
		VariableStore.showJoin = isSet("showJoin", VariableStore.showJoin);
		VariableStore.showPart = isSet("showPart", VariableStore.showPart);
		VariableStore.showBio = isSet("showBio", VariableStore.showBio);
		VariableStore.downloadProfiles = isSet("downloadProfiles", VariableStore.downloadProfiles);
		VariableStore.showThumbnails = isSet("showThumbnails", VariableStore.showThumbnails);
		VariableStore.printBio = isSet("printBio", VariableStore.printBio);
		VariableStore.alwaysBlockPrivates = isSet("alwaysBlockPrivates", VariableStore.alwaysBlockPrivates);
		VariableStore.saveLogToFile = isSet("saveLogToFile", VariableStore.saveLogToFile);
		VariableStore.saveChannelLog = isSet("saveChannelLog", VariableStore.saveChannelLog);
		VariableStore.receivedFilesDirectory = p.getProperty("receivedPath", VariableStore.receivedFilesDirectory);
		VariableStore.unblockQuestion = p.getProperty("unblockQuestion", VariableStore.unblockQuestion);
		VariableStore.unblockAnswer = p.getProperty("unblockAnswer", VariableStore.unblockAnswer);
		VariableStore.updateActions = isSet("updateActions", VariableStore.updateActions);
		VariableStore.updateBioWildcards = isSet("updateBioWildcards", VariableStore.updateBioWildcards);
		VariableStore.updateMessageWildcards = isSet("updateMessageWildcards", VariableStore.updateMessageWildcards);
		VariableStore.updateNickWildcards = isSet("updateNickWildcards", VariableStore.updateNickWildcards);
		VariableStore.blockBioContainsNick = isSet("blockBioContainsNick", VariableStore.blockBioContainsNick);
		VariableStore.blockBioIsBlank = isSet("blockBioIsBlank", VariableStore.blockBioIsBlank);
		VariableStore.alwaysJoinFirst = isSet("alwaysJoinFirst", VariableStore.alwaysJoinFirst);
		VariableStore.acceptPrivatePhotoRequests = isSet("acceptPrivatePhotoRequests", VariableStore.acceptPrivatePhotoRequests);
		VariableStore.focusFix = isSet("focusFix", VariableStore.focusFix);
		VariableStore.awayMessage = p.getProperty("awayMessage", VariableStore.awayMessage);
		VariableStore.bioLine = p.getProperty("bioLine", "");

		// These are the raw stored lists; processUneditedWildcards fills the empty processed
		// vectors below from them.
		VariableStore.nickWildcardsUnedited = LocalDBManager.getList(LocalDBManager.WILDCARDS_NICK);
		VariableStore.bioWildcardsUnedited = LocalDBManager.getList(LocalDBManager.WILDCARDS_BIO);
		VariableStore.msgWildcardsUnedited = LocalDBManager.getList(LocalDBManager.WILDCARDS_MESSAGE);
		VariableStore.favourites = LocalDBManager.getList(LocalDBManager.FAVOURITES);
		VariableStore.highlights = LocalDBManager.getList(LocalDBManager.HIGHLIGHTS);
		VariableStore.userActions = new Vector();
		// Each stored action is split at its first tab into the two UserAction arguments, so "a\tb
		// c" gives "a" and "b c".
		Iterator it = LocalDBManager.getList(LocalDBManager.ACTIONS).iterator();
		while (it.hasNext()) {
			String action = (String)it.next();
			VariableStore.userActions.addElement(new UserAction(action.substring(0, action.indexOf("\t")), action.substring(action.indexOf("\t") + 1)));
		}
		VariableStore.nickWildcards = new Vector();
		VariableStore.bioWildcards = new Vector();
		VariableStore.msgWildcards = new Vector();
		GcomUtils.processUneditedWildcards();
		GcomUtils.bufferSounds();
		// saveLogin counts as false when it is unset.
		IOManager.saveLogin(isSet("saveLogin", false));

		// Status icons are loaded as GIFs from /icons on the classpath.
		VariableStore.userPicture = statusImage("user_picture");
		VariableStore.userNoPicture = statusImage("user_nopicture");
		VariableStore.userBlockedPicture = statusImage("user_blocked");
		VariableStore.userBlockedNoPicture = statusImage("user_blockednopicture");
		VariableStore.userAllowedPicture = statusImage("user_allowed");
		VariableStore.userAllowedNoPicture = statusImage("user_allowednopicture");
		VariableStore.userPermBlockedPicture = statusImage("user_permblocked");
		VariableStore.userPermBlockedNoPicture = statusImage("user_permblockednopicture");
		VariableStore.userOffline = statusImage("user_offline");

		// The system look and feel is used unless javaLook is set; if setting it fails, the
		// default stays.
		if (!VariableStore.javaLookAndFeel) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private java.awt.Image statusImage(String name)
	{
		return new ImageIcon(getClass().getResource("/icons/" + name + ".gif")).getImage();
	}

	/**
	 * Every button built here reports to actionPerformed through its command string.
	 */
	private JButton addButton(JPanel panel, String text, String command)
	{
		JButton btn = new JButton(text);
		btn.setActionCommand(command);
		btn.addActionListener(this);
		panel.add(btn);
		return btn;
	}

	private void initComponents()
	{
		// The window listener below handles closing and saves state before exiting.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconImage(new ImageIcon(getClass().getResource("/icons/icon_channel.gif")).getImage());
		getContentPane().setLayout(new BorderLayout());

		// One column with as many rows as there are buttons.
		JPanel buttons = new JPanel(new GridLayout(0, 1));
		joinButton = addButton(buttons, "Join", "join");
		joinButton.setToolTipText("join the selected room - right-click to choose the sub-channel");
		joinMenu = new JoinMenu();
		joinMenu.addActionListener(this);
		// A right-click or the platform's popup trigger opens the sub-channel menu instead of
		// joining.
		joinButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
					joinMenu.show(joinButton, e.getX(), e.getY());
			}
		});
		addButton(buttons, "Add favourite", "addfavourite");
		addButton(buttons, "Remove favourite", "removefavourite");
		addButton(buttons, "Member rooms", "memberrooms");
		addButton(buttons, "Friends", "friends");
		addButton(buttons, "Search", "search");
		addButton(buttons, "Database", "database");
		addButton(buttons, "Settings", "settings");
		addButton(buttons, "Blocked messages", "blockedmessages");
		addButton(buttons, "Change bio", "bio");
		actionAway = new ActionAway();
		actionAway.addActionListener(this);
		buttons.add(new JButton(actionAway));
		actionSound = new ActionSound();
		actionSound.addActionListener(this);
		buttons.add(new JButton(actionSound));
		addButton(buttons, "About", "about");
		getContentPane().add(buttons, BorderLayout.WEST);

		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("rooms"));
		channelTree = new JTree(treeModel);
		channelTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click joins the same way the Join button does.
				if (e.getClickCount() == 2)
					joinSelected(VariableStore.alwaysJoinFirst ? 1 : 0);
			}
		});
		getContentPane().add(new JScrollPane(channelTree), BorderLayout.CENTER);
		statusLabel = new JLabel("starting up...");
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
		// Window positions are stored and restored per key through GcomUtils, here "windowMain".
		setBounds(GcomUtils.requestBounds("windowMain"));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// comm is null until start has created it.
				if (comm != null)
					comm.disconnect();
				GcomUtils.storeBounds("windowMain", getBounds());
				// Settings are written before the database is closed, and only then does the
				// process exit.
				LocalDBManager.setSettings(VariableStore.properties);
				LocalDBManager.closeDatabase();
				System.exit(0);
			}
		});

		// Blocked private messages collect in this panel. Its frame hides on close, as a JFrame
		// does by default, and the button shows it again; its bounds are stored on each close.
		VariableStore.blockedMessages = new ScrollTextPanel();
		blockedMessagesFrame = new JFrame("blocked messages - " + VariableStore.account.getLogin());
		blockedMessagesFrame.getContentPane().add(VariableStore.blockedMessages);
		blockedMessagesFrame.setBounds(GcomUtils.requestBounds("windowBlockedMessages"));
		blockedMessagesFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				GcomUtils.storeBounds("windowBlockedMessages", blockedMessagesFrame.getBounds());
			}
		});
	}

	private Channel getSelectedChannel()
	{
		// Returns null when nothing is selected or when the selected node is a folder, such as the
		// root, whose user object is not a Channel.
		if (channelTree.getSelectionPath() == null)
			return null;
		Object o = ((DefaultMutableTreeNode)channelTree.getSelectionPath().getLastPathComponent()).getUserObject();
		return o instanceof Channel ? (Channel)o : null;
	}

	/**
	 * Joins the selected room; a sub-channel above 0 is asked for (and retried while full).
	 */
	private void joinSelected(int subChannel)
	{
		Channel channel = getSelectedChannel();
		if (channel == null)
			return;
		// An open window for the channel is brought forward instead of joining again.
		ChannelDialog dialog = getChannelDialog(channel);
		if (dialog != null) {
			dialog.setVisible(true);
			dialog.toFront();
			return;
		}
		// The sub-channel is passed through VariableStore.forceSubChannel, so it is set right
		// before joinChannel is called.
		VariableStore.forceSubChannel = subChannel;
		comm.joinChannel(channel);
	}

	private ChannelDialog getChannelDialog(Channel channel)
	{
		// Matches by identity, so the caller must hold the same Channel object that the window
		// holds.
		for (int i = 0; i < channelDialogs.size(); i++)
			if (((ChannelDialog)channelDialogs.get(i)).getChannel() == channel)
				return (ChannelDialog)channelDialogs.get(i);
		return null;
	}

	/**
	 * Matches the chat layer's channel name against each window's assigned ID.
	 */
	private ChannelDialog getChannelDialog(String assignedID)
	{
		for (int i = 0; i < channelDialogs.size(); i++)
			if (assignedID.equals(((ChannelDialog)channelDialogs.get(i)).getChannel().getAssignedID()))
				return (ChannelDialog)channelDialogs.get(i);
		return null;
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		// Actions without a command become "" so the comparisons below need no null check.
		if (cmd == null)
			cmd = "";
		// The away and sound actions are told apart by source, not by command, and each click
		// flips the shared flag and the action's selected state together.
		if (e.getSource() == actionAway) {
			VariableStore.isAway = !VariableStore.isAway;
			actionAway.setSelected(VariableStore.isAway);
		} else if (e.getSource() == actionSound) {
			VariableStore.soundEnabled = !VariableStore.soundEnabled;
			actionSound.setSelected(VariableStore.soundEnabled);
		} else if (cmd.equals("joinevent")) {
			// The sub-channel number is the source's text after its first five characters, so the
			// text "join 3" gives 3.
			joinSelected(Integer.parseInt(e.getSource().toString().substring(5)));
		} else if (cmd.equals("join")) {
			// Without alwaysJoinFirst, 0 is passed and no sub-channel is requested.
			joinSelected(VariableStore.alwaysJoinFirst ? 1 : 0);
		} else if (cmd.equals("addfavourite") || cmd.equals("removefavourite")) {
			Channel channel = getSelectedChannel();
			if (channel == null)
				return;
			// A channel id that is already present is not added again. The list is saved and the
			// room tree reloaded in either case.
			if (cmd.equals("addfavourite") && !VariableStore.favourites.contains(channel.getID()))
				VariableStore.favourites.addElement(channel.getID());
			else if (cmd.equals("removefavourite"))
				VariableStore.favourites.removeElement(channel.getID());
			LocalDBManager.setList(VariableStore.favourites, LocalDBManager.FAVOURITES);
			comm.reloadChannels();
		} else if (cmd.equals("memberrooms")) {
			// Old member rooms are cleared first so the fresh results from getMemberChannels
			// replace them instead of piling up.
			if (memberNode != null) {
				memberNode.removeAllChildren();
				treeModel.nodeStructureChanged(memberNode);
			}
			comm.getMemberChannels();
		} else if (cmd.equals("friends")) {
			// The friends dialog exists only after the first connection; before that this button
			// does nothing.
			if (friendsDialog != null)
				friendsDialog.setVisible(true);
		} else if (cmd.equals("search")) {
			new SearchDialog(this, comm);
		} else if (cmd.equals("database")) {
			new DBSearchDialog(this, comm);
		} else if (cmd.equals("settings")) {
			new SettingsDialog(this, this).setVisible(true);
		} else if (cmd.equals("blockedmessages")) {
			blockedMessagesFrame.setVisible(true);
		} else if (cmd.equals("bio")) {
			LoginDialog dialog = new LoginDialog(this, true);
			// A null bio leaves the stored line and the chat layer untouched. Otherwise the line
			// is saved at once and sent through setBio.
			if (dialog.getBio() != null) {
				VariableStore.bioLine = dialog.getBio();
				VariableStore.properties.setProperty("bioLine", VariableStore.bioLine);
				LocalDBManager.setSettings(VariableStore.properties);
				comm.setBio();
			}
			dialog.dispose();
		} else if (cmd.equals("about")) {
			new AboutDialog(this).setVisible(true);
		}
	}

	// --- called by the dialogs ---

	public Map getUsers()
	{
		return users;
	}

	public User getUser(String nick)
	{
		// Looks the user up by nick alone, with no gcomID.
		return getUser(nick, null, false);
	}

	/**
	 * One User per nick. A nick not seen in this session is restored from the database, by gcom
	 * id when byID is set, or else created there.
	 */
	public synchronized User getUser(String nick, String gcomID, boolean byID)
	{
		// A cached User is returned as it is, so all callers share one object per nick for the
		// session.
		User u = (User)users.get(nick);
		if (u != null)
			return u;
		u = new User(nick, true);
		// With byID set, a record found by gcomID is used instead of one found by nick.
		if (byID && gcomID != null) {
			User known = new User(gcomID, false);
			if (known.restore())
				u = known;
		}
		// A User with a negative ID is first restored by nick; only if that fails is a new record
		// created and given the gcomID.
		if (u.getID() < 0 && !u.restore()) {
			u.create();
			if (gcomID != null)
				u.setGcomID(gcomID);
		}
		users.put(nick, u);
		return u;
	}

	/**
	 * The open chat with the program's own User of that nick, or a new one when create is set;
	 * null for a user that cannot be privated (not valid).
	 */
	public synchronized ChatDialog getPrivateChat(User handed, boolean create)
	{
		// The caller's User is swapped for the session's object of the same nick, so the chat and
		// the users map share one object.
		final User user = getUser(handed.getNick());
		ChatDialog chat = (ChatDialog)chats.get(user.getNick());
		if (chat != null) {
			// An existing chat is made visible only when create is set; otherwise it is returned
			// as it is.
			if (create)
				chat.setVisible(true);
			return chat;
		}
		if (!create || !user.isValid())
			return null;
		chat = new ChatDialog(user, comm, this);
		final ChatDialog dialog = chat;
		// On close, a non-blank conversation is stored as a ChatLog under the user's ID and, with
		// saveLogToFile, also written to a file. The bounds are then saved and the entry removed,
		// so the next message opens a new window.
		chat.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				String conversation = dialog.getConversation().trim();
				if (conversation.length() > 0) {
					new ChatLog(user.getID(), dialog.getSessionStart(), conversation).create();
					if (VariableStore.saveLogToFile)
						IOManager.saveLog(user.getNick(), dialog.getSessionStart(), conversation);
				}
				GcomUtils.storeBounds("windowChat:" + user.getNick(), dialog.getBounds());
				chats.remove(user.getNick());
				dialog.dispose();
			}
		});
		chats.put(user.getNick(), chat);
		chat.setVisible(true);
		return chat;
	}

	public void blockUser(String nick)
	{
		getUser(nick).setBlocked(true);
		// The block is stored on the User and also passed to every open channel window.
		for (int i = 0; i < channelDialogs.size(); i++)
			((ChannelDialog)channelDialogs.get(i)).blockUser(nick);
	}

	/**
	 * A permanently blocked user stays blocked.
	 */
	public void unblockUser(String nick)
	{
		User u = getUser(nick);
		if (u.isPermanentBlocked())
			return;
		u.setBlocked(false);
		for (int i = 0; i < channelDialogs.size(); i++)
			((ChannelDialog)channelDialogs.get(i)).unblockUser(nick);
	}

	public void blockBio(String bio)
	{
		// The pattern is saved with the raw list and the processed wildcards are rebuilt from it.
		VariableStore.bioWildcardsUnedited.addElement(bio);
		LocalDBManager.setList(VariableStore.bioWildcardsUnedited, LocalDBManager.WILDCARDS_BIO);
		GcomUtils.processUneditedWildcards();
	}

	public void addFriend(String nick)
	{
		getUser(nick).setFriend(true);
		// Friend state is always stored on the User; the dialog is updated only if it exists.
		if (friendsDialog != null)
			friendsDialog.addFriend(nick);
	}

	public void removeFriend(String nick)
	{
		getUser(nick).setFriend(false);
		if (friendsDialog != null)
			friendsDialog.removeFriend(nick);
	}

	public void addBuddyRequest(User user)
	{
		// Asks the website to add the user to its "buddy" list; addHotlistRequest uses the "hot"
		// list.
		VariableStore.httpCom.addToList(user, "buddy");
	}

	public void addHotlistRequest(User user)
	{
		VariableStore.httpCom.addToList(user, "hot");
	}

	/**
	 * "/time" and "/version" ask another gccc user, whose client answers; the answer arrives as
	 * a private message. Returns the text to show.
	 */
	public String evaluateCommand(String text, User user)
	{
		// The command is lower-cased and trimmed, so "/TIME " matches; the error message shows the
		// original text.
		String command = text.toLowerCase().trim();
		if (user != null && (command.equals("/time") || command.equals("/version"))) {
			// The request goes only to users marked as running the same client, and their reply
			// comes back as a private message.
			if (!user.isGcccUser())
				return user.getNick() + " is not a gccc user";
			comm.sendPrivateMessage(user.getNick(), command.equals("/time") ? "GCCC_COMMAND_TIME" : "GCCC_COMMAND_VERSION");
			return "request sent to " + user.getNick();
		}
		return "unknown command: " + text;
	}

	public void threadCountChanged()
	{
		// Shows the counts kept in VariableStore, for example "user lookups: 2 in, 0 out".
		setStatus("user lookups: " + VariableStore.threadsIn + " in, " + VariableStore.threadsOut + " out");
	}

	// --- GUIInterface ---

	public void setConnected(boolean isConnected)
	{
		// A disconnect only clears the flag; windows and chats stay open.
		VariableStore.isConnected = isConnected;
		if (!isConnected)
			return;
		if (friendsDialog == null)
			friendsDialog = new FriendsDialog(this, comm);
		// On a reconnect every open channel window is joined again, and channelJoined then finds
		// the window and calls rejoined.
		if (wasConnected) {
			for (int i = 0; i < channelDialogs.size(); i++)
				comm.joinChannel(((ChannelDialog)channelDialogs.get(i)).getChannel());
		}
		wasConnected = true;
		setStatus("connected");
	}

	public void whoResponse(User user)
	{
		// Users without a channel are ignored. Any other user is added to each window whose
		// channel ID matches and that does not list him yet, so repeated replies add no
		// duplicates.
		if (user.getChannel() == null)
			return;
		for (int i = 0; i < channelDialogs.size(); i++) {
			ChannelDialog dialog = (ChannelDialog)channelDialogs.get(i);
			if (dialog.getChannel().getID().equals(user.getChannel().getID()) && !dialog.getUsers().contains(user))
				dialog.userJoined(user, false);
		}
	}

	public void whoFinished()
	{
		setStatus("user list received");
	}

	public void addUserToChannel(String channelName, User user)
	{
		ChannelDialog dialog = getChannelDialog(channelName);
		if (dialog != null)
			dialog.userJoined(user, false);
	}

	public void addMemberChannel(Channel channel)
	{
		// Ignored when the last room list had no "Member created rooms" node.
		if (memberNode == null)
			return;
		// The channel is also put in the channel map so a lookup by ID finds it.
		VariableStore.channels.put(channel.getID(), channel);
		memberNode.add(new DefaultMutableTreeNode(channel));
		treeModel.nodeStructureChanged(memberNode);
	}

	public void addMessageToChannel(String channelName, String nick, String message)
	{
		ChannelDialog dialog = getChannelDialog(channelName);
		if (dialog != null)
			dialog.messageReceived(nick, message);
	}

	/**
	 * A message from a blocked user is kept and the user is asked the unblock question once; the
	 * right answer allows him. Otherwise the message goes to his chat window.
	 */
	public void privateMessage(User user, String message)
	{
		// An open chat takes the message directly and skips the block checks below.
		ChatDialog chat = getPrivateChat(user, false);
		if (chat == null) {
			if (GcomUtils.isBlockedUser(user) || (VariableStore.alwaysBlockPrivates && !user.isFriend() && !user.isAllowed())) {
				// A permanent block never lets the unblock answer through. For other users the
				// whole trimmed message must equal the answer, ignoring case.
				if (user.isPermanentBlocked() || !message.trim().equalsIgnoreCase(VariableStore.unblockAnswer)) {
					user.addBlockedMessage(message);
					VariableStore.blockedMessages.append((VariableStore.timestamp ? VariableStore.timeFormat.format(new java.util.Date()) + " " : "") +
					                                     "PRIVATE from " + user.getNick() + ": " + message + "\n\n");
					// The flag on the User makes the question go out only once per user.
					if (!user.isBlockedMessageSent()) {
						user.setBlockedMessageSent(true);
						comm.sendPrivateMessage(user.getNick(), VariableStore.unblockQuestion);
					}
					if (VariableStore.announceBlocked)
						setStatus("blocked private message from " + user.getNick());
					return;
				}
				// The right answer marks the user allowed, lifts the block and opens a chat, where
				// the answer itself is then shown.
				user.setAllowed(true);
				unblockUser(user.getNick());
				chat = getPrivateChat(user, true);
			} else {
				// A user who is not valid gets no chat, and the message is dropped.
				chat = getPrivateChat(user, true);
				if (chat == null)
					return;
				chat.incomingChat();
				if (VariableStore.soundEnabled)
					AudioPlayer.play(VariableStore.soundNewPrivate);
			}
		}
		chat.messageReceived(user.getNick(), message);
	}

	/**
	 * Fills the room tree and the channel map (id to Channel).
	 */
	public void setChannelsList(TreeNode nodes)
	{
		// The walk is breadth-first over the whole tree; memberNode is reset and set again only if
		// such a node exists.
		Enumeration en = ((DefaultMutableTreeNode)nodes).breadthFirstEnumeration();
		memberNode = null;
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
			// Channels marked as favourites are left out of the map, so only the other nodes'
			// Channels go into it.
			if (node.getUserObject() instanceof Channel && !((Channel)node.getUserObject()).isFavourite())
				VariableStore.channels.put(((Channel)node.getUserObject()).getID(), node.getUserObject());
			else if ("Member created rooms".equals(node.getUserObject()))
				memberNode = node;
		}
		// The new tree replaces the whole model and its first row is expanded.
		treeModel.setRoot(nodes);
		channelTree.expandRow(0);
	}

	public void showErrorMessage(String message)
	{
		tell(message, "error", JOptionPane.ERROR_MESSAGE);
	}

	private void tell(final String message, final String title, final int type)
	{
		// invokeLater shows the box on the event thread and returns at once, so the calling thread
		// is not held while the modal box is open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(GcomFramework.this, message, title, type);
			}
		});
	}

	/**
	 * Opens a window for a newly joined channel; after a reconnect the open one says it rejoined.
	 */
	public void channelJoined(final Channel channel)
	{
		ChannelDialog dialog = getChannelDialog(channel);
		// An existing window means a reconnect. A new window is registered, and closing it parts
		// the channel, stores its bounds and drops it from the list.
		if (dialog != null) {
			dialog.rejoined();
		} else {
			dialog = new ChannelDialog(channel, comm, this);
			final ChannelDialog closing = dialog;
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					comm.partChannel(channel);
					GcomUtils.storeBounds("windowChannel:" + channel.getID(), closing.getBounds());
					channelDialogs.remove(closing);
					closing.dispose();
				}
			});
			channelDialogs.add(dialog);
			dialog.setVisible(true);
		}
		setStatus("joined " + channel.getAssignedID());
		// The user list is requested after both a first join and a rejoin; the replies come back
		// through whoResponse.
		comm.requestUserList(channel);
	}

	public void userJoined(String channelName, User user)
	{
		ChannelDialog dialog = getChannelDialog(channelName);
		if (dialog != null)
			dialog.userJoined(user);
	}

	public void userParted(String channelName, User user)
	{
		ChannelDialog dialog = getChannelDialog(channelName);
		if (dialog != null)
			dialog.userParted(user);
	}

	/**
	 * Local mode: the chat layer has the room list; show the main window and connect.
	 */
	public synchronized void propertiesLoaded()
	{
		// The main window appears only here, not at the end of start.
		VariableStore.splash.setVisible(false);
		setVisible(true);
		if (VariableStore.localMode)
			comm.connect();
	}

	public void setStatus(String text)
	{
		statusLabel.setText(text);
	}

	public void incoming(String message)
	{
	}

	public void outgoing(String message)
	{
	}

	public void channelFull()
	{
		setStatus("channel full");
	}

	public void sendNoticeToChannelWindow(String text)
	{
		for (int i = 0; i < channelDialogs.size(); i++)
			((ChannelDialog)channelDialogs.get(i)).sendNotice(text);
	}

	public void maxChannelsJoined()
	{
		tell("You have joined the maximum number of channels.", "cannot join channel", JOptionPane.INFORMATION_MESSAGE);
	}

	public void paidMembersChannel()
	{
		tell("This channel is for paid members only.", "cannot join channel", JOptionPane.INFORMATION_MESSAGE);
	}

	public void addUserToBuddyList(User user)
	{
		// Friends-list updates that arrive before the first connection are dropped, because
		// friendsDialog is still null then.
		if (friendsDialog != null)
			friendsDialog.addBuddyList(user);
	}

	public void addUserToIMHotList(User user)
	{
		if (friendsDialog != null)
			friendsDialog.addIMHotList(user);
	}

	public void addUserToHotList(User user)
	{
		if (friendsDialog != null)
			friendsDialog.addHotListList(user);
	}

	public void removeUserFromBuddyList(User user)
	{
		if (friendsDialog != null)
			friendsDialog.removeBuddyList(user);
	}

	public void removeUserFromIMHotList(User user)
	{
		if (friendsDialog != null)
			friendsDialog.removeIMHotList(user);
	}

	public void removeUserFromHotList(User user)
	{
		if (friendsDialog != null)
			friendsDialog.removeHotList(user);
	}

	public void setPrivatePhotosLocked(User user, boolean locked)
	{
		// Only an open chat is updated; no new chat is created.
		ChatDialog chat = getPrivateChat(user, false);
		if (chat != null)
			chat.setMyPrivatesLocked(locked);
	}
}

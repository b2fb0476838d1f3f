/*
 * Shows a frame with four tabs of users (friends, buddies, hot list, and those who think the
 * account is hot), each with a single-selection list, an image button and an HTML bio pane for the
 * selected user, and action buttons. The friends tab is backed by the friends vector, which is
 * loaded from LocalDBManager and kept sorted. Its online flags are refreshed by checkUsers on a
 * background thread, once right after construction and then every seven minutes by a Timer, with
 * progress shown in updateLabel. The other three tabs use SortedListModel and are filled and
 * emptied from outside through the add and remove methods. Button clicks arrive in actionPerformed
 * as action commands, and presence changes of registered users arrive in userOnline and go into
 * the log area.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as ActionListener for every button it creates, and as PresenceListener for the friends,
 * buddies and hot-list users it registers with.
 */
public class FriendsDialog extends JFrame implements ActionListener, PresenceListener {

    /**
     * List widgets for the four tabs; friendsList works on the friends vector, while the other
     * three each hold a SortedListModel, which the add and remove methods cast to
     * DefaultListModel.
     */
    JList friendsList;
    JList buddyList;
    JList hotList;
    JList imHotList;

    /**
     * 70x70 buttons showing the selected user's image, or the text "profile" when there is none;
     * clicking one opens that tab's profile through its showprofile action command.
     */
    private ImageButton friendsImageButton;
    private ImageButton buddyImageButton;
    private ImageButton hotListImageButton;
    private ImageButton imHotImageButton;

    /**
     * HTML panes showing "nick: bio" for each tab's selected user.
     */
    private JEditorPane friendsStatusLabel;
    private JEditorPane buddyStatusLabel;
    private JEditorPane hotListStatusLabel;
    private JEditorPane imHotStatusLabel;

    /**
     * Last user selected in each tab, set by the list's selection and mouse listeners and read by
     * the show*Bio methods and the profile buttons; each is null until the first selection in its
     * tab, and nothing here sets it back to null.
     */
    User friendsSelectedUser;
    User buddySelectedUser;
    User hotListSelectedUser;
    User imHotSelectedUser;

    /**
     * Users of the friends tab, kept sorted with Collections.sort and shared with the background
     * threads of checkUsers; friendsList shows it through setListData.
     */
    private Vector friends;
    GcomFramework gcom;
    private ComInterface comm;
    private JLabel updateLabel;
    /**
     * Fires checkUsers every seven minutes.
     */
    private Timer checkTimer;
    /**
     * The frame itself, kept so anonymous listeners, where this means the listener, can parent
     * their message dialogs on it.
     */
    JFrame thisWindow;
    /**
     * Log of friends going online or offline, filled by userOnline.
     */
    private JTextArea logArea;
    private JPanel friendsPanel;
    private JPanel buddyPanel;
    private JPanel hotListPanel;
    private JPanel imHotPanel;

    /**
     * initComponents must run before checkUsers, since the check reads friends, friendsList and
     * updateLabel, which are created there.
     */
    public FriendsDialog(final GcomFramework gcom, ComInterface comm) {
        super("Friends - " + VariableStore.account.getLogin());
        this.setIconImage(new ImageIcon(getClass().getResource("/icons/friends.gif")).getImage());

        this.gcom = gcom;
        this.comm = comm;
        thisWindow = this;

        initComponents();

        // Restores the window bounds saved under the key windowFriends; the closing handler below
        // stores them back under the same key.
        setBounds(GcomUtils.requestBounds("windowFriends"));
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                GcomUtils.storeBounds("windowFriends", getBounds());
            }
        });

        // The first status check runs at once, because the timer's first run only comes after its
        // full delay.
        checkUsers();

        checkTimer = new Timer();
        // 60000 * 7 ms = 420000 ms, so the first timed check comes seven minutes after opening and
        // repeats every seven minutes after that.
        checkTimer.schedule(new TimerTask() {

            public void run() {
                // Runs on the Timer's thread, and checkUsers starts yet another thread for the
                // lookups.
                checkUsers();
            }
        }, 60000 * 7, 60000 * 7);
    }

    /**
     * Presence callback for users registered through addPresenceListener(this); appends one
     * timestamped line per change and moves the caret to the end so the log keeps the newest line
     * in view.
     */
    public void userOnline(User user, boolean isOnline) {
        if (isOnline) {
            logArea.append(user.getNick() + " seen online at " + VariableStore.timeFormat.format(new Date()) + "\n");
        } else {
            logArea.append(user.getNick() + " logged off at " + VariableStore.timeFormat.format(new Date()) + "\n");
        }
        logArea.setCaretPosition(logArea.getText().length());

    }

    /**
     * Dispatches on the action commands of the buttons built in the get*Panel methods. Profile
     * buttons share the prefix showprofile and are told apart by suffix, e.g. showprofilehotlist
     * ends with hotlist and so shows hotListSelectedUser. The remove and info branches act on that
     * list's current selection and do nothing when none is selected.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().startsWith("showprofile")) {
            String cmd = e.getActionCommand();
            if (cmd.endsWith("friends")) {
                showProfile(friendsSelectedUser);
            } else if (cmd.endsWith("imhot")) {
                showProfile(imHotSelectedUser);
            } else if (cmd.endsWith("buddy")) {
                showProfile(buddySelectedUser);
            } else if (cmd.endsWith("hotlist")) {
                showProfile(hotListSelectedUser);
            }

        } else if (e.getActionCommand().equals("remove")) {
            // Friends are removed through gcom, while buddies and hot-list users are removed
            // through httpCom with the list names buddy and hot.
            User u = (User) friendsList.getSelectedValue();
            if (u != null) {
                gcom.removeFriend(u.getNick());
            }

        } else if (e.getActionCommand().equals("userInfo")) {
            User u = (User) friendsList.getSelectedValue();
            if (u != null) {
                // Opens a UserDetails view for the selected user; the buddy, hot-list and hot info
                // branches below do the same for their own lists.
                new UserDetails(u, gcom);
            }
        } else if (e.getActionCommand().equals("removeBuddy")) {
            User u = (User) buddyList.getSelectedValue();
            if (u != null) {
                VariableStore.httpCom.removeFromList(u, "buddy");
            }

        } else if (e.getActionCommand().equals("buddyInfo")) {
            User u = (User) buddyList.getSelectedValue();
            if (u != null) {
                new UserDetails(u, gcom);
            }

        } else if (e.getActionCommand().equals("removeHotList")) {
            User u = (User) hotList.getSelectedValue();
            if (u != null) {
                VariableStore.httpCom.removeFromList(u, "hot");
            }

        } else if (e.getActionCommand().equals("hotListInfo")) {
            User u = (User) hotList.getSelectedValue();
            if (u != null) {
                new UserDetails(u, gcom);
            }

        } else if (e.getActionCommand().equals("hotInfo")) {
            User u = (User) imHotList.getSelectedValue();
            if (u != null) {
                new UserDetails(u, gcom);
            }
        }


    }

    /**
     * Refreshes the online flag of every friend on a new thread, so the lookups in comm.getUser
     * don't block the caller. The loop walks a snapshot and resolves one friend per reply.
     * Afterwards the label shows the finish time, friends is re-sorted and shown, and the selected
     * friend's bio is redrawn. Nothing happens when not connected, and any exception ends the pass
     * without a message.
     */
    final void checkUsers() {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    if (VariableStore.isConnected) {
                        // Holds the friend being resolved across loop passes, because it only
                        // advances when doNext is true.
                        User user = null;
                        // a copy: friends may be added or removed on the Swing thread meanwhile
                        Iterator it = ((Vector) friends.clone()).iterator();
                        boolean doNext = true;
                        while (it.hasNext()) {
                            //move on to the next user only once the current one was resolved
                            if (doNext) {
                                user = (User) it.next();
                            }
                            // Shows progress in the bottom label, one nick at a time.
                            updateLabel.setText("checking online status: " + user.getNick());
                            User u = comm.getUser(user.getNick());
                            // A reply with the same nick marks the friend online and null marks it
                            // offline; a reply for a different nick leaves doNext false, so the
                            // same friend is asked again on the next pass.
                            if (u != null && u.getNick().equals(user.getNick())) {
                                user.setOnline(true);
                                doNext = true;
                            } else if (u == null) {
                                user.setOnline(false);
                                doNext = true;
                            } else {
                                doNext = false;
                            }

                        }

                        // Uses Date's default text form here, unlike the log area, which goes
                        // through timeFormat.
                        updateLabel.setText("updated " + new Date());

                        // Re-sorts in place and passes the vector to setListData, which gives the
                        // list a fresh model so it shows the new order and flags.
                        Collections.sort(friends);
                        friendsList.setListData(friends);
                        friendsList.revalidate();
                        friendsList.repaint();

                        // Redraws the bio pane so it matches the selected friend after the
                        // refresh.
                        showSelectedFriendBio();
                    }
                } catch (Exception e) {
                }
            }
        });
        t.start();
    }

    /**
     * Single-user check used by addFriend. When the lookup returns a user, it copies bio, image
     * and the isGcccUser flag into the friend's object and marks it online; when it returns null,
     * it only marks it offline. It then re-sorts and redraws as the full check does. It reads
     * neither VariableStore.isConnected nor the returned nick.
     */
    private void checkUsers(final User user) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                User u = comm.getUser(user.getNick());
                if (u != null) {
                    user.setBio(u.getBio());
                    user.setImage(u.getImage());
                    user.setGcccUser(u.isGcccUser());
                    user.setOnline(true);
                } else {
                    user.setOnline(false);
                }

                Collections.sort(friends);
                friendsList.setListData(friends);
                friendsList.repaint();

                showSelectedFriendBio();
            }
        });
        t.start();

    }

    /**
     * Called from outside to show a user in the buddies tab; the contains check, which goes by
     * equals, skips a user already shown, so that user neither appears twice nor registers this
     * frame as listener a second time.
     */
    public void addBuddyList(User user) {
        //add user in sorted order if not already in the list
        if (!((DefaultListModel) buddyList.getModel()).contains(user)) {
            ((DefaultListModel) buddyList.getModel()).addElement(user);
            user.addPresenceListener(this);
        }
    }

    /**
     * Adds to the hot tab without registering a presence listener, unlike the buddy and hot-list
     * adds.
     */
    public void addIMHotList(User user) {
        //add user in sorted order if not already in the list
        if (!((DefaultListModel) imHotList.getModel()).contains(user)) {
            ((DefaultListModel) imHotList.getModel()).addElement(user);
        }
    }

    /**
     * Works like addBuddyList, but for the hot-list tab.
     */
    public void addHotListList(User user) {
        //add user in sorted order if not already in the list
        if (!((DefaultListModel) hotList.getModel()).contains(user)) {
            ((DefaultListModel) hotList.getModel()).addElement(user);
            user.addPresenceListener(this);
        }
    }

    /**
     * Removes the first element equal to user and does nothing if that user isn't shown; the
     * remove methods below work the same way.
     */
    public void removeBuddyList(User user) {
        ((DefaultListModel) buddyList.getModel()).removeElement(user);
    }

    public void removeIMHotList(User user) {
        ((DefaultListModel) imHotList.getModel()).removeElement(user);

    }

    public void removeHotList(User user) {
        ((DefaultListModel) hotList.getModel()).removeElement(user);
    }

    /**
     * Opens a ProfileDialog for the given selection; a null selection, which means nothing was
     * picked yet in that tab, does nothing.
     */
    private void showProfile(User selUser) {
        if (selUser != null) {
            new ProfileDialog(selUser, gcom, comm);
        }

    }

    /**
     * Resolves the nick through gcom, appends it, re-sorts and redisplays at once, and then fills
     * in bio, image and online state through the background checkUsers(User).
     */
    public void addFriend(String user) {
        User u = gcom.getUser(user);
        friends.addElement(u);

        Collections.sort(friends);
        friendsList.setListData(friends);
        friendsList.repaint();
        checkUsers(u);
    }

    /**
     * Removes by equality with a newly built User for the nick, so it relies on User.equals
     * matching that object to the listed one; no re-sort is needed because removal keeps the
     * order.
     */
    public void removeFriend(String user) {
        friends.removeElement(new User(user, true));
        friendsList.setListData(friends);
        friendsList.repaint();
    }

    /**
     * Shows "nick: bio" for the selected friend, and either the user's icon or the fallback text
     * "profile" on the image button; when an icon exists the text is cleared so only the image
     * shows. Without a selection nothing changes. The three methods below do the same for the
     * other tabs.
     */
    final void showSelectedFriendBio() {
        if (friendsSelectedUser != null) {
            friendsStatusLabel.setText(friendsSelectedUser.getNick() + ": " + friendsSelectedUser.getBio());
            if (friendsSelectedUser.getIcon() == null) {
                friendsImageButton.setImage(null);
                friendsImageButton.setText("profile");
            } else {
                friendsImageButton.setImage(friendsSelectedUser.getIcon());
                friendsImageButton.setText("");
            }
        }
    }

    final void showSelectedBuddyBio() {
        if (buddySelectedUser != null) {
            buddyStatusLabel.setText(buddySelectedUser.getNick() + ": " + buddySelectedUser.getBio());
            if (buddySelectedUser.getIcon() == null) {
                buddyImageButton.setImage(null);
                buddyImageButton.setText("profile");
            } else {
                buddyImageButton.setImage(buddySelectedUser.getIcon());
                buddyImageButton.setText("");
            }

        }
    }

    final void showSelectedHotBio() {
        if (imHotSelectedUser != null) {
            imHotStatusLabel.setText(imHotSelectedUser.getNick() + ": " + imHotSelectedUser.getBio());
            if (imHotSelectedUser.getIcon() == null) {
                imHotImageButton.setImage(null);
                imHotImageButton.setText("profile");
            } else {
                imHotImageButton.setImage(imHotSelectedUser.getIcon());
                imHotImageButton.setText("");
            }
        }
    }

    final void showSelectedHotListBio() {
        if (hotListSelectedUser != null) {
            hotListStatusLabel.setText(hotListSelectedUser.getNick() + ": " + hotListSelectedUser.getBio());
            if (hotListSelectedUser.getIcon() == null) {
                hotListImageButton.setImage(null);
                hotListImageButton.setText("profile");
            } else {
                hotListImageButton.setImage(hotListSelectedUser.getIcon());
                hotListImageButton.setText("");
            }
        }
    }

    /**
     * Builds the four tabs and then the bottom status label. HIDE_ON_CLOSE hides the frame on
     * close instead of disposing of it, so the same frame can be shown again.
     */
    private void initComponents() {
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();

        // getFriendsPanel also loads the friends vector and creates logArea, so both exist once
        // this returns.
        friendsPanel = getFriendsPanel();
        buddyPanel = getBuddyPanel();
        hotListPanel = getHotListPanel();
        imHotPanel = getIMHotPanel();

        tabbedPane.add("Friends", friendsPanel);
        tabbedPane.add("Buddies", buddyPanel);
        tabbedPane.add("Hot list", hotListPanel);
        tabbedPane.add("Thinks I'm hot", imHotPanel);

        updateLabel = new JLabel("updating online status...");

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(updateLabel, BorderLayout.SOUTH);

    }

    private JPanel getIMHotPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // SortedListModel keeps users ordered as addIMHotList inserts them.
        imHotList = new JList(new SortedListModel(FriendsDialog.this));
        imHotList.setCellRenderer(new UserListCellRenderer());
        imHotList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Handles selection changes from the keyboard or from code. The pane is updated only when
        // the selected user differs from the stored one, so after mousePressed sets the index the
        // bio is drawn once, not twice.
        imHotList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (imHotList.getSelectedValue() != null) {
                    Object o = imHotList.getSelectedValue();
                    if (imHotSelectedUser == null || !imHotSelectedUser.equals(o)) {
                        imHotSelectedUser = (User) o;
                        showSelectedHotBio();
                    }
                }
            }
        });
        imHotList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Selects the row under the pointer on any button press. locationToIndex returns
                // the nearest row, so a press below the last row selects the last one; on an empty
                // list it returns -1, which leaves the selection as it is.
                imHotList.setSelectedIndex(imHotList.locationToIndex(e.getPoint()));
                Object o = imHotList.getSelectedValue();
                if (o != null && (imHotSelectedUser == null || !imHotSelectedUser.equals(o))) {
                    imHotSelectedUser = (User) o;
                    showSelectedHotBio();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens a private chat with the selected user if that user is
                // online, and otherwise shows an error dialog.
                if (e.getClickCount() == 2) {
                    User u = (User) imHotList.getSelectedValue();
                    if (u != null) {
                        if (u.isOnline()) {
                            gcom.getPrivateChat(u, true);
                        } else {
                            JOptionPane.showMessageDialog(thisWindow, u.getNick() + " is currently not online", "user offline", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        imHotImageButton = new ImageButton();
        imHotImageButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
        imHotImageButton.setPreferredSize(new Dimension(70, 70));
        imHotImageButton.addActionListener(this);
        imHotImageButton.setActionCommand("showprofileimhot");
        imHotImageButton.setBorder(null);

        // scrollRectToVisible is a no-op here, so setting text, which moves the caret, doesn't
        // scroll any enclosing viewport.
        imHotStatusLabel = new JEditorPane("text/html", "") {

            public void scrollRectToVisible(Rectangle rect) {
            }
        };
        imHotStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        imHotStatusLabel.setEditable(false);
        // Takes the frame's background so the read-only pane looks like a label.
        imHotStatusLabel.setBackground(this.getBackground());
        imHotStatusLabel.setBorder(null);
        imHotStatusLabel.addHyperlinkListener(new SimpleLinkListener());
        // Keeps the width the pane asks for, but fixes the height at 70 to match the image button.
        imHotStatusLabel.setPreferredSize(new Dimension(imHotStatusLabel.getPreferredSize().width, 70));
        imHotStatusLabel.getInsets().top += 5;
        imHotStatusLabel.getInsets().left += 5;
        imHotStatusLabel.getInsets().bottom += 5;
        imHotStatusLabel.getInsets().right += 5;

        // Only vertical scrolling is allowed for long bios.
        JScrollPane statusScroll = new JScrollPane(imHotStatusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        statusScroll.setBorder(new LineBorder(Color.black));

        // Bottom area, with the buttons on top, the image button on the left and the bio pane in
        // the centre.
        JPanel southPanel = new JPanel(new BorderLayout(5, 5));

        JPanel buttonPanel = new JPanel(new BorderLayout());

        ImageIcon iicon = new ImageIcon(this.getClass().getResource("/icons/info.gif"));
        JButton btnInfo = new JButton(iicon);
        btnInfo.setActionCommand("hotInfo");
        btnInfo.addActionListener(this);

        buttonPanel.add(btnInfo, BorderLayout.EAST);
        southPanel.add(buttonPanel, BorderLayout.NORTH);

        southPanel.add(imHotImageButton, BorderLayout.WEST);
        southPanel.add(statusScroll, BorderLayout.CENTER);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(new JScrollPane(imHotList), BorderLayout.CENTER);

        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(southPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Builds the Hot list tab the same way, with a Remove button that sends removeHotList and an
     * info button that sends hotListInfo.
     */
    private JPanel getHotListPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        hotList = new JList(new SortedListModel(FriendsDialog.this));
        hotList.setCellRenderer(new UserListCellRenderer());
        hotList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        hotList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (hotList.getSelectedValue() != null) {
                    Object o = hotList.getSelectedValue();
                    if (hotListSelectedUser == null || !hotListSelectedUser.equals(o)) {
                        hotListSelectedUser = (User) o;
                        showSelectedHotListBio();
                    }
                }
            }
        });
        hotList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                hotList.setSelectedIndex(hotList.locationToIndex(e.getPoint()));
                Object o = hotList.getSelectedValue();
                if (o != null && (hotListSelectedUser == null || !hotListSelectedUser.equals(o))) {
                    hotListSelectedUser = (User) o;
                    showSelectedHotListBio();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    User u = (User) hotList.getSelectedValue();
                    if (u != null) {
                        if (u.isOnline()) {
                            gcom.getPrivateChat(u, true);
                        } else {
                            JOptionPane.showMessageDialog(thisWindow, u.getNick() + " is currently not online", "user offline", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        hotListImageButton = new ImageButton();
        hotListImageButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
        hotListImageButton.setPreferredSize(new Dimension(70, 70));
        hotListImageButton.addActionListener(this);
        hotListImageButton.setActionCommand("showprofilehotlist");
        hotListImageButton.setBorder(null);

        hotListStatusLabel = new JEditorPane("text/html", "") {

            public void scrollRectToVisible(Rectangle rect) {
            }
        };
        hotListStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        hotListStatusLabel.setEditable(false);
        hotListStatusLabel.setBackground(this.getBackground());
        hotListStatusLabel.setBorder(null);
        hotListStatusLabel.addHyperlinkListener(new SimpleLinkListener());
        hotListStatusLabel.setPreferredSize(new Dimension(hotListStatusLabel.getPreferredSize().width, 70));
        hotListStatusLabel.getInsets().top += 5;
        hotListStatusLabel.getInsets().left += 5;
        hotListStatusLabel.getInsets().bottom += 5;
        hotListStatusLabel.getInsets().right += 5;

        JScrollPane statusScroll = new JScrollPane(hotListStatusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        statusScroll.setBorder(new LineBorder(Color.black));

        JPanel southPanel = new JPanel(new BorderLayout(5, 5));

        JPanel buttonPanel = new JPanel(new BorderLayout());

        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));

        JButton btn = new JButton("Remove");
        btn.setActionCommand("removeHotList");
        btn.addActionListener(this);

        p.add(btn);

        buttonPanel.add(p, BorderLayout.CENTER);

        ImageIcon iicon = new ImageIcon(this.getClass().getResource("/icons/info.gif"));
        JButton btnInfo = new JButton(iicon);
        btnInfo.setActionCommand("hotListInfo");
        btnInfo.addActionListener(this);

        buttonPanel.add(btnInfo, BorderLayout.EAST);
        southPanel.add(buttonPanel, BorderLayout.NORTH);

        southPanel.add(hotListImageButton, BorderLayout.WEST);
        southPanel.add(statusScroll, BorderLayout.CENTER);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(new JScrollPane(hotList), BorderLayout.CENTER);

        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(southPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Builds the Buddies tab like the hot-list tab; its Remove button sends removeBuddy and its
     * info button buddyInfo.
     */
    private JPanel getBuddyPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        buddyList = new JList(new SortedListModel(FriendsDialog.this));
        buddyList.setCellRenderer(new UserListCellRenderer());
        buddyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        buddyList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (buddyList.getSelectedValue() != null) {
                    Object o = buddyList.getSelectedValue();
                    if (buddySelectedUser == null || !buddySelectedUser.equals(o)) {
                        buddySelectedUser = (User) o;
                        showSelectedBuddyBio();
                    }
                }
            }
        });
        buddyList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                buddyList.setSelectedIndex(buddyList.locationToIndex(e.getPoint()));
                Object o = buddyList.getSelectedValue();
                if (o != null && (buddySelectedUser == null || !buddySelectedUser.equals(o))) {
                    buddySelectedUser = (User) o;
                    showSelectedBuddyBio();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    User u = (User) buddyList.getSelectedValue();
                    if (u != null) {
                        if (u.isOnline()) {
                            gcom.getPrivateChat(u, true);
                        } else {
                            JOptionPane.showMessageDialog(thisWindow, u.getNick() + " is currently not online", "user offline", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        buddyImageButton = new ImageButton();
        buddyImageButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
        buddyImageButton.setPreferredSize(new Dimension(70, 70));
        buddyImageButton.addActionListener(this);
        buddyImageButton.setActionCommand("showprofilebuddy");
        buddyImageButton.setBorder(null);

        buddyStatusLabel = new JEditorPane("text/html", "") {

            public void scrollRectToVisible(Rectangle rect) {
            }
        };
        buddyStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        buddyStatusLabel.setEditable(false);
        buddyStatusLabel.setBackground(this.getBackground());
        buddyStatusLabel.setBorder(null);
        buddyStatusLabel.addHyperlinkListener(new SimpleLinkListener());
        buddyStatusLabel.setPreferredSize(new Dimension(buddyStatusLabel.getPreferredSize().width, 70));
        buddyStatusLabel.getInsets().top += 5;
        buddyStatusLabel.getInsets().left += 5;
        buddyStatusLabel.getInsets().bottom += 5;
        buddyStatusLabel.getInsets().right += 5;

        JScrollPane statusScroll = new JScrollPane(buddyStatusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        statusScroll.setBorder(new LineBorder(Color.black));

        JPanel southPanel = new JPanel(new BorderLayout(5, 5));

        JPanel buttonPanel = new JPanel(new BorderLayout());

        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));

        JButton btn = new JButton("Remove");
        btn.setActionCommand("removeBuddy");
        btn.addActionListener(this);

        p.add(btn);

        buttonPanel.add(p, BorderLayout.CENTER);

        ImageIcon iicon = new ImageIcon(this.getClass().getResource("/icons/info.gif"));
        JButton btnInfo = new JButton(iicon);
        btnInfo.setActionCommand("buddyInfo");
        btnInfo.addActionListener(this);

        buttonPanel.add(btnInfo, BorderLayout.EAST);
        southPanel.add(buttonPanel, BorderLayout.NORTH);

        southPanel.add(buddyImageButton, BorderLayout.WEST);
        southPanel.add(statusScroll, BorderLayout.CENTER);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(new JScrollPane(buddyList), BorderLayout.CENTER);

        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(southPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Builds the Friends tab, which also holds the online log. It first turns the nicks stored
     * under USERS_FRIENDS into User objects through gcom, registers this frame for their presence
     * changes and sorts them.
     */
    @SuppressWarnings("element-type-mismatch")
    private JPanel getFriendsPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        Vector f = LocalDBManager.getUsers(LocalDBManager.USERS_FRIENDS);
        friends = new Vector();
        Iterator it = f.iterator();
        while (it.hasNext()) {
            User u = gcom.getUser((String) it.next());
            u.addPresenceListener(this);
            friends.add(u);
        }
        f = null;
        Collections.sort(friends);

        // The list is built directly on the friends vector; later changes reach it through
        // setListData.
        friendsList = new JList(friends);
        friendsList.setCellRenderer(new UserListCellRenderer());
        friendsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        friendsList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (friendsList.getSelectedValue() != null) {
                    Object o = friendsList.getSelectedValue();
                    if (friendsSelectedUser == null || !friendsSelectedUser.equals(o)) {
                        friendsSelectedUser = (User) o;
                        showSelectedFriendBio();
                    }
                }
            }
        });
        friendsList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                friendsList.setSelectedIndex(friendsList.locationToIndex(e.getPoint()));
                Object o = friendsList.getSelectedValue();
                if (o != null && (friendsSelectedUser == null || !friendsSelectedUser.equals(o))) {
                    friendsSelectedUser = (User) o;
                    showSelectedFriendBio();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    User u = (User) friendsList.getSelectedValue();
                    if (u != null) {
                        if (u.isOnline()) {
                            gcom.getPrivateChat(u, true);
                        } else {
                            JOptionPane.showMessageDialog(thisWindow, u.getNick() + " is currently not online", "user offline", JOptionPane.ERROR_MESSAGE);
                        }
                    }

                }
            }
        });

        friendsImageButton = new ImageButton();
        friendsImageButton.setFont(new Font("SansSerif", Font.PLAIN, 10));

        friendsImageButton.setPreferredSize(new Dimension(70, 70));
        friendsImageButton.addActionListener(this);
        // Its suffix friends makes actionPerformed show friendsSelectedUser.
        friendsImageButton.setActionCommand("showprofilefriends");
        friendsImageButton.setBorder(null);

        friendsStatusLabel = new JEditorPane("text/html", "") {

            public void scrollRectToVisible(Rectangle rect) {
            }
        };
        friendsStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        friendsStatusLabel.setEditable(false);
        friendsStatusLabel.setBackground(this.getBackground());
        friendsStatusLabel.setBorder(null);
        friendsStatusLabel.addHyperlinkListener(new SimpleLinkListener());
        friendsStatusLabel.setPreferredSize(new Dimension(friendsStatusLabel.getPreferredSize().width, 70));
        friendsStatusLabel.getInsets().top += 5;
        friendsStatusLabel.getInsets().left += 5;
        friendsStatusLabel.getInsets().bottom += 5;
        friendsStatusLabel.getInsets().right += 5;

        JScrollPane statusScroll = new JScrollPane(friendsStatusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        statusScroll.setBorder(new LineBorder(Color.black));

        JPanel southPanel = new JPanel(new BorderLayout(5, 5));

        JPanel buttonPanel = new JPanel(new BorderLayout());

        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));

        JButton btn = new JButton("Remove");
        btn.setActionCommand("remove");
        btn.addActionListener(this);

        p.add(btn);

        buttonPanel.add(p, BorderLayout.CENTER);

        ImageIcon iicon = new ImageIcon(this.getClass().getResource("/icons/info.gif"));
        JButton btnInfo = new JButton(iicon);
        btnInfo.setActionCommand("userInfo");
        btnInfo.addActionListener(this);

        buttonPanel.add(btnInfo, BorderLayout.EAST);
        southPanel.add(buttonPanel, BorderLayout.NORTH);

        southPanel.add(friendsImageButton, BorderLayout.WEST);
        southPanel.add(statusScroll, BorderLayout.CENTER);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(new JScrollPane(friendsList), BorderLayout.CENTER);

        // The log sits under the friends list; lines wrap at word boundaries, and the user can't
        // edit the text.
        logArea = new JTextArea();
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        logArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(logArea);
        scroll.setPreferredSize(new Dimension(50, 120));
        scroll.setBorder(new TitledBorder("Friends seen online log"));
        centerPanel.add(scroll, BorderLayout.SOUTH);

        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(southPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * DefaultListModel that keeps elements in ascending compareTo order, so every element must be
     * Comparable against the others. addElement scans from the start and inserts before the first
     * element greater than the new one, so equal elements go after the existing ones. For example,
     * with [a, c], adding b stops at index 1 because c > b, giving [a, b, c]; adding d scans to
     * index 2 and appends. Each insert costs a linear scan.
     */
    static class SortedListModel extends DefaultListModel {

        final FriendsDialog owner;

        public SortedListModel(FriendsDialog dialog) {
            owner = dialog;
        }

        public void addElement(Object element) {
            int index = 0;
            int size = getSize();
            for (index = 0; index < size; index++) {
                Comparable c = (Comparable) getElementAt(index);
                if (c.compareTo(element) > 0) {
                    break;
                }
            }
            // Calls the superclass insert directly, since this class's insertElementAt would send
            // it back into addElement.
            super.insertElementAt(element, index);
        }

        /**
         * Redirects index-based inserts through this method to the sorted position, ignoring the
         * requested index.
         */
        @Override
        public void insertElementAt(Object element, int index) {
            addElement(element);
        }
    }
}

/*
 * Runs a private chat window with one other user. Incoming lines arrive through messageReceived,
 * and typed lines leave through sendText, which sends them over the ComInterface and then echoes
 * them back through messageReceived, so both directions share one rendering path. Messages framed
 * by the action character on both ends are read as commands: some start file transfers, and one
 * asks whether to allow a private-photo request. The window listens to its User and refreshes the
 * title, bio, picture and last-seen channel when the user changes. In local mode it also fetches
 * the user's pictures and the photo-lock state on background threads, and dropping files on the
 * transcript begins a file-transfer handshake.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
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
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registers itself as the ActionListener for its buttons and transcript links, as the ItemListener
 * for the statement combo box, and as a change listener on its User.
 */
public class ChatDialog extends JFrame implements ActionListener, ItemListener, UserChangedListener {
  /**
   * Outgoing channel for messages; it is also handed to FileTransfer for the request and
   * reverse-role handshakes.
   */
  ComInterface comm;
  private Date sessionStart;
  /**
   * Transcript pane. Its current text, together with the conversation buffer, makes up the result
   * of getConversation.
   */
  CustomTextPane text;
  JTextField input;
  private JComboBox insertStatement;
  private ImageButton imageButton;
  private JEditorPane statusLabel;
  User user;
  JScrollPane scroll;
  /**
   * lastMax, lastValue and stayAtBottom hold the auto-scroll state that the viewport listener
   * reads and updates; /lock clears stayAtBottom and /unlock sets it.
   */
  private int lastMax;
  private int lastValue;
  private boolean stayAtBottom;
  /**
   * Files from the most recent drop. They stay null until a drop and are read when a SERVER or
   * REVERSE_ROLES reply arrives.
   */
  private List filesToTransfer = null;
  /**
   * Lets the anonymous listeners refer to this window as the parent of the dialogs they open.
   */
  ChatDialog chatDialog;
  GcomFramework gcom;
  private JButton btnInfo = null;
  private JButton btnEdit = null;
  private JButton btnLock = null;
  private JLabel lastSeenLabel;
  /**
   * Last known lock state. It stays false until the background profile fetch calls
   * setMyPrivatesLocked, and changePhotoLockStatus reads it to choose which request to send.
   */
  private boolean isPhotosLocked = false;
  /**
   * Holds the text removed by /cls, so getConversation still returns the whole session.
   */
  private StringBuffer conversation;

  /**
   * initComponents must run before userChanged(null) and before the replay of blocked messages,
   * because both write into the components it creates.
   */
  public ChatDialog(User userObj, ComInterface comm, GcomFramework gcom) {
    super(userObj.getNick() + " - " + VariableStore.account.getLogin());
    setIconImage(new ImageIcon(getClass().getResource("/icons/icon_user.gif")).getImage());
    this.gcom = gcom;
    chatDialog = this;
    user = userObj;
    user.addChangedListener(this);
    this.comm = comm;
    sessionStart = new Date();
    stayAtBottom = true;
    lastMax = 0;
    lastValue = 0;
    conversation = new StringBuffer();
    initComponents();
    // get locked status of user's private photos
    if (VariableStore.localMode && VariableStore.downloadProfiles) {
      // The picture download runs on its own thread so the window opens without waiting for the
      // network.
      new Thread(new Runnable() {
        public void run() {
          GcomUtils.downloadPictures(user);
        }
      }).start();
      // Reads the profile page as properties text. A value of "0" for my-private-pics-unlocked
      // means locked. Any failure, including a missing key whose null value throws on equals, is
      // printed and leaves the lock button disabled with its "unknown" tooltip.
      new Thread(new Runnable() {
        public void run() {
          try {
            String profilePage = VariableStore.httpCom.getProfile(user.getNick());
            InputStream inputstream = new ByteArrayInputStream(profilePage.getBytes());
            Properties prop = new Properties();
            prop.load(inputstream);
            inputstream.close();
            setMyPrivatesLocked(prop.get("my-private-pics-unlocked").equals("0"));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }).start();
    }
    // Fills in the title, bio, picture and last-seen text once; userChanged ignores its argument.
    userChanged(null);
    // Messages held back for this user are replayed into the transcript as if just received. The
    // vector is then emptied so they are not shown again.
    Iterator it = user.getBlockedMessages().iterator();
    while(it.hasNext()){
      messageReceived(user.getNick(), it.next().toString());
    }
    user.getBlockedMessages().removeAllElements();
  }

  /**
   * The button always offers the opposite action: when the photos are locked it shows the unlock
   * icon, and the reverse. Only the constructor's local-mode thread calls this, and btnLock exists
   * only in local mode.
   */
  public void setMyPrivatesLocked(boolean isLocked) {
    isPhotosLocked = isLocked;
    if (isLocked) {
      btnLock.setIcon(new ImageIcon(getClass().getResource("/icons/unlockPhotos.gif")));
      btnLock.setToolTipText("Your private photos are locked. Click here to unlock them for " + user.getNick() + "!");
    } else {
      btnLock.setIcon(new ImageIcon(getClass().getResource("/icons/lockPhotos.gif")));
      btnLock.setToolTipText("Your private photos are unlocked. Click here to relock them for " + user.getNick() + "!");
    }
    btnLock.setEnabled(true);
  }

  private void initComponents() {
    getContentPane().setLayout(new BorderLayout(5, 5));
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    text = new CustomTextPane(null);
    text.setEditable(false);
    text.addActionListener(this);
    // Drops onto the transcript go to TextDropTargetListener, which starts a file send.
    text.setDropTarget(new DropTarget(text, new TextDropTargetListener()));
    text.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        evaluateMouse(e);
      }

      public void mousePressed(MouseEvent e) {
        evaluateMouse(e);
      }

      // Called on both press and release, because platforms differ in which of the two reports the
      // popup trigger. The menu is offered only in local mode.
      private void evaluateMouse(MouseEvent e) {
        if (e.isPopupTrigger() && VariableStore.localMode) {
          ActionMenu menu = new ActionMenu();
          menu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // A "useraction" entry carries a UserAction whose resolve gives the text for this
              // nick. Locally the text appears as an action line when it is framed by the action
              // character, otherwise as a plain line, and then it is sent.
              if (e.getActionCommand().equals("useraction")) {
                UserAction a = (UserAction)e.getSource();
                String actionMessage = a.resolve(user.getNick());
                String am = getActionMessage(VariableStore.account.getLogin(), actionMessage);
                if (am != null)
                  text.append("!!!* " + am + "\n");
                else
                  text.append(VariableStore.account.getLogin() + ": " + actionMessage + "\n");
                comm.sendPrivateMessage(user.getNick(), actionMessage);
              } else {
                // Every other entry carries a keyword String as its source.
                String event = (String)e.getSource();
                if (event.equals("BLOCK")) {
                  blockUser();
                } else if (event.equals("BLOCKBIO")) {
                  blockBio();
                } else if (event.equals("PERMBLOCK")) {
                  // The permanent flag is set before the ordinary block, which also hides and
                  // closes this window.
                  user.setPermanentBlocked(true);
                  blockUser();
                } else if (event.equals("ALLOW")) {
                  // ALLOW marks the user as allowed and then lifts the block.
                  user.setAllowed(true);
                  gcom.unblockUser(user.getNick());
                } else if (event.equals("UNBLOCK")) {
                  gcom.unblockUser(user.getNick());
                } else if (event.equals("ADDFRIEND")) {
                  gcom.addFriend(user.getNick());
                } else if (event.equals("DETAILS")) {
                  if (user != null) new UserDetails(user, gcom);
                } else if (event.equals("PROFILE")) {
                  if (user != null) GcomUtils.openInBrowser(VariableStore.profileURLPrefix + user.getNick());
                } else if (event.equals("BUDDY")) {
                  gcom.addBuddyRequest(user);
                  javax.swing.JOptionPane.showMessageDialog(chatDialog, "Buddy request was sent to "+user.getNick()+"!", "Buddy request sent", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                } else if (event.equals("HOTLIST")) {
                  gcom.addHotlistRequest(user);
                }
              }
            }
          });
          menu.show(text, e.getX(), e.getY());
        }
      }

      public void mouseClicked(MouseEvent e) {
        // Clicking the transcript sends focus back to the input field so typing can continue.
        input.requestFocus();
      }
    });
    imageButton = new ImageButton();
    imageButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
    imageButton.setPreferredSize(new Dimension(70, 70));
    imageButton.addActionListener(this);
    imageButton.setActionCommand("showprofile");
    imageButton.setBorder(null);
    // The empty scrollRectToVisible keeps the status pane from scrolling itself when its content
    // changes.
    statusLabel = new JEditorPane("text/html", "") {
      public void scrollRectToVisible(Rectangle rect) {
      }
    };
    statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
    statusLabel.setEditable(false);
    statusLabel.setBackground(getBackground());
    statusLabel.setBorder(null);
    statusLabel.addHyperlinkListener(new SimpleLinkListener());
    // The fixed height of 70 matches the image button beside it.
    statusLabel.setPreferredSize(new Dimension(statusLabel.getPreferredSize().width, 70));
    statusLabel.getInsets().top += 5;
    statusLabel.getInsets().left += 5;
    statusLabel.getInsets().bottom += 5;
    statusLabel.getInsets().right += 5;
    // Pasted text is read line by line. Each line is appended to the field, and every line that
    // has another after it is sent at once. For "a\nb\nc", "a" and "b" are sent and "c" stays in
    // the field. Clipboard contents that are not text are ignored.
    input = new JTextField() {
      public void paste() {
        Transferable trans = getToolkit().getSystemClipboard().getContents(null);
        try {
          BufferedReader reader = new BufferedReader(DataFlavor.stringFlavor.getReaderForText(trans));
          String line = reader.readLine();
          while (line != null) {
            input.setText(input.getText() + line);
            line = reader.readLine();
            if (line != null) sendText();
          }
          reader.close();
        } catch (Exception e) {
        }
      }
    };
    input.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          sendText();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          closeChatDialog();
        } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
          // Shift+Backspace trims the last character of the field here; a plain Backspace is left
          // to the field itself.
          if (e.isShiftDown() && input.getText().length() > 0)
            input.setText(input.getText().substring(0, input.getText().length() - 1));
        } else if (e.getKeyCode() == KeyEvent.VK_UP) {
          // Up and Down scroll the transcript in steps of 30 while focus stays in the input. Up
          // stops at 0, so a value of 20 becomes 0. The scroll bar's model keeps Down's result
          // within range.
          int newValue = scroll.getVerticalScrollBar().getValue();
          if (newValue < 30) newValue = 0;
          else newValue -= 30;
          scroll.getVerticalScrollBar().setValue(newValue);
        } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
          int newValue = scroll.getVerticalScrollBar().getValue();
          if (newValue > scroll.getVerticalScrollBar().getMaximum() + 30) newValue = scroll.getVerticalScrollBar().getMaximum();
          else newValue += 30;
          scroll.getVerticalScrollBar().setValue(newValue);
        }
      }
    });

    // Index 0 is a prompt and the statement lists follow it; itemStateChanged returns the
    // selection to index 0 after each pick.
    Object[] stmts = new Object[VariableStore.statements.size() + 1];
    stmts[0] = "Select statement";
    for (int i = 0; i < VariableStore.statements.size(); i++)
      stmts[i + 1] = VariableStore.statements.get(i);
    insertStatement = new JComboBox(stmts);
    insertStatement.addItemListener(this);
    JPanel inputPanel = new JPanel(new BorderLayout());
    inputPanel.add(input, BorderLayout.CENTER);
    // Local mode gets the lock, info and edit buttons instead of the statement combo. They are
    // created even in a chat with the account's own login, where they are not shown, so later code
    // that uses btnInfo still finds it.
    if (VariableStore.localMode) {
      ImageIcon iicon = new ImageIcon(getClass().getResource("/icons/info.gif"));
      btnInfo = new JButton(iicon);
      btnInfo.setActionCommand("userInfo");
      btnInfo.setToolTipText("Click here to show details you entered, photos and conversation logs.");
      btnInfo.addActionListener(this);
      btnInfo.setPreferredSize(new Dimension(iicon.getIconWidth() + 4, iicon.getIconHeight()));
      iicon = new ImageIcon(getClass().getResource("/icons/edituser.gif"));
      btnEdit = new JButton(iicon);
      btnEdit.setActionCommand("userEditor");
      btnEdit.setToolTipText("Click here to edit this user's details and add comments visible only to you.");
      btnEdit.addActionListener(this);
      btnEdit.setPreferredSize(new Dimension(iicon.getIconWidth() + 4, iicon.getIconHeight()));
      iicon = new ImageIcon(getClass().getResource("/icons/unlockPhotos.gif"));
      btnLock = new JButton(iicon);
      // Stays disabled until the lock state is known.
      btnLock.setEnabled(false);
      btnLock.setActionCommand("lockPhotos");
      btnLock.setToolTipText("Status of whether your private photos are locked for this user is unknown.");
      btnLock.addActionListener(this);
      btnLock.setPreferredSize(new Dimension(iicon.getIconWidth() + 4, iicon.getIconHeight()));
      if (!user.getNick().equals(VariableStore.account.getLogin())) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(btnLock, BorderLayout.WEST);
        p.add(btnInfo, BorderLayout.CENTER);
        p.add(btnEdit, BorderLayout.EAST);
        inputPanel.add(p, BorderLayout.EAST);
      }
    } else
      inputPanel.add(insertStatement, BorderLayout.EAST);
    scroll = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // When the scroll maximum changes because text was added, the view moves to maximum minus
    // visible amount if stayAtBottom is set. For example, a maximum of 500 and a visible amount of
    // 200 give a value of 300. When the maximum is unchanged but the value moved, stayAtBottom is
    // set back to true.
    scroll.getViewport().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (lastMax == scroll.getVerticalScrollBar().getMaximum()) {
          if (lastValue != scroll.getVerticalScrollBar().getValue()) {
            lastValue = scroll.getVerticalScrollBar().getValue();
            stayAtBottom = true;
          }
        } else {
          lastMax = scroll.getVerticalScrollBar().getMaximum();
          if (stayAtBottom)
            scroll.getVerticalScrollBar().setValue(lastMax - scroll.getVerticalScrollBar().getVisibleAmount());
        }
      }
    });
    JPanel southPanel = new JPanel(new BorderLayout());
    // The input row appears for chats with other users, and for a self-chat only for two specific
    // logins.
    if (!user.getNick().equals(VariableStore.account.getLogin()) ||
        VariableStore.account.getLogin().equals("admin_alpha") ||
        VariableStore.account.getLogin().equals("admin_beta")
      ) {
      southPanel.add(inputPanel, BorderLayout.NORTH);
    }
    getContentPane().add(scroll, BorderLayout.CENTER);
    JScrollPane statusScroll = new JScrollPane(statusLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    statusScroll.setBorder(new LineBorder(Color.black));
    // The picture and bio appear only when the chat partner is someone other than the account
    // itself.
    if (!user.getNick().equals(VariableStore.account.getLogin())) {
      southPanel.add(imageButton, BorderLayout.WEST);
      southPanel.add(statusScroll, BorderLayout.CENTER);
    }

    lastSeenLabel = new JLabel("not seen in any channel");
    if (user != null)
      lastSeenLabel.setText(user.getChannel() == null ? "not seen in any channel" : "Last seen: " + user.getChannel().getName() + " - " + user.getChannel().getFullName());
    southPanel.add(lastSeenLabel, BorderLayout.SOUTH);
    getContentPane().add(southPanel, BorderLayout.SOUTH);

    // Local mode restores bounds stored under "windowChat:" plus the nick; otherwise the window
    // gets a fixed size and position.
    if (VariableStore.localMode)
      setBounds(GcomUtils.requestBounds("windowChat:" + user.getNick()));
    else
      setBounds(90, 90, 350, 300);
    addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        // Activation rebuilds the title, which removes the ">nick<" unread marker set by
        // messageReceived.
        setTitle(user.getNick() + (user.isGcccUser() ? " [gccc user]" : "") + " - " + VariableStore.account.getLogin());
      }

      public void windowOpened(WindowEvent e) {
        input.requestFocus();
      }
    });
  }

  public String getUser() {
    return user.getNick();
  }

  public User getUserObject() {
    return user;
  }

  /**
   * The title is left alone while it carries the unread marker, so the marker survives user
   * updates. The Info button turns bold when the user has a comment.
   */
  public void userChanged(User u) {
    if (!getTitle().startsWith(">"))
      setTitle(user.getNick() + (user.isGcccUser() ? " [gccc user]" : "") + " - " + VariableStore.account.getLogin());
    if (btnInfo != null) {
      if (user.getComment() != null && user.getComment().length() > 0)
        btnInfo.setFont(btnInfo.getFont().deriveFont(Font.BOLD));
      else
        btnInfo.setFont(btnInfo.getFont().deriveFont(Font.PLAIN));
    }
    updateBio();
  }

  private void updateBio() {
    statusLabel.setText(user.getNick() + ": " + user.getBio());
    lastSeenLabel.setText(user.getChannel() == null ? "not seen in any channel" : "Last seen: " + user.getChannel().getName() + " - " + user.getChannel().getFullName());
    // Without an icon the button shows the word "profile" instead of a picture.
    if (user.getIcon() == null) {
      imageButton.setImage(null);
      imageButton.setText("profile");
    } else {
      imageButton.setImage(user.getIcon());
      imageButton.setText("");
    }
  }

  public Date getSessionStart() {
    return sessionStart;
  }

  /**
   * Moves the transcript into the conversation buffer before emptying it, so nothing is lost from
   * getConversation.
   */
  private void clearScreen() {
    conversation.append(text.getText());
    text.setText("");
  }

  public String getConversation() {
    return conversation.toString() + "\n" + text.getText();
  }

  private void showProfile() {
    new ProfileDialog(user, gcom, comm);
  }

  /**
   * The message must be non-empty. For a message framed by the action character, the first word
   * and the closing character are dropped and the nick is put in front. With the character shown
   * as ^, "^ACTION waves^" from bob gives "bob waves". A message without a space keeps its opening
   * character. Unframed messages give null.
   */
  final String getActionMessage(String nick, String msg) {
    String actionMessage = null;
    if (msg.charAt(0) == VariableStore.actionChar && msg.charAt(msg.length() - 1) == VariableStore.actionChar)
      actionMessage = nick + " " + msg.substring(msg.indexOf(" ") + 1, msg.length() - 1);
    return actionMessage;
  }

  /**
   * Hiding the window does not fire WINDOW_CLOSING, so each registered listener is told directly,
   * as if the user had closed it.
   */
  final void closeChatDialog() {
    setVisible(false);
    WindowListener[] listeners = getWindowListeners();
    for (int i = 0; i < listeners.length; i++)
      listeners[i].windowClosing(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * A null origin appends the text raw, without adding a newline.
   */
  public void messageReceived(String origin, String message) {
    if (origin == null)
      text.append(message);
    else {
      // When the window is not active, a sound may play and the title gets an unread marker: "bob
      // - me" becomes ">bob< - me". This relies on the title containing " - ".
      if (!isActive()) {
        if (VariableStore.soundEnabled) AudioPlayer.play(VariableStore.soundNewPrivateMessage);
        if (!getTitle().startsWith(">")) setTitle(">" + getTitle().substring(0, getTitle().indexOf(" - ")) + "< - " + VariableStore.account.getLogin());
      }
      // Lines starting with "*** " are system notices and are shown as they are.
      if (message.startsWith("*** "))
        text.append(message + "\n");
      else {
        // A framed message becomes a command without its framing characters. SERVER and
        // REQUEST_FILES carry a host and then a port, and a port that is not a number throws while
        // parsing. Lines echoed from this side pass through here too, so a /me line, which becomes
        // "ACTION ...", matches none of the commands and is displayed.
        String command = "";
        if (message.charAt(0) == VariableStore.actionChar && message.charAt(message.length() - 1) == VariableStore.actionChar)
          command = message.substring(1, message.length() - 1);
        if (command.startsWith("FILE_SEND_REQUEST")) {
          System.out.println("file send request received - starting file transfer");
          new FileTransfer(this, user.getNick(), text, comm);
        } else if (command.startsWith("SERVER ")) {
          System.out.println("server parameters received - starting file transfer");
          StringTokenizer tokenizer = new StringTokenizer(command, " ");
          tokenizer.nextToken();
          new FileTransfer(this, filesToTransfer, user.getNick(), tokenizer.nextToken(), Integer.parseInt(tokenizer.nextToken()), text);
        } else if (command.startsWith("REQUEST_FILES ")) {
          System.out.println("server request_files parameters received - starting file transfer");
          StringTokenizer tokenizer = new StringTokenizer(command, " ");
          tokenizer.nextToken();
          new FileTransfer(this, user.getNick(), tokenizer.nextToken(), Integer.parseInt(tokenizer.nextToken()), text);
        } else if (command.equals("REVERSE_ROLES")) {
          new FileTransfer(this, filesToTransfer, user.getNick(), text, comm);
        } else if (command.startsWith("PRIVATESREQPERM")) {
          if (VariableStore.acceptPrivatePhotoRequests) {
            if (JOptionPane.showConfirmDialog(chatDialog, user.getNick() + " is requesting access to your private photos.\nDo you want to allow " + user.getNick() + " to see your private photos?",
                                              "Accept private photo request?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
              VariableStore.httpCom.acceptPrivatePhotoRequest(user);
            else
              VariableStore.httpCom.declinePrivatePhotoRequest(user);
          }
        } else if (GcomUtils.isBlockedMessage(message) && !VariableStore.account.getLogin().equals(origin)) {
          gcom.blockUser(user.getNick());
          text.append(origin + ": " + message + "\n");
          text.append("*** user was blocked because of the message sent and won't be able to initiate a private chat again.\n");
        } else {
          // Outside local mode every displayed sender, including this side's own lines, is shown
          // under one fixed name.
          if (!VariableStore.localMode)
            origin = "JohnDoe";
          String actionMessage = getActionMessage(origin, message);
          if (actionMessage != null)
            text.append("!!!* " + actionMessage + "\n");
          else
            text.append(origin + ": " + message + "\n");
        }
      }
    }
  }

  /**
   * Empty input is ignored. Any other line clears the field once handled. A self-chat sends the
   * text as a direct message.
   */
  final void sendText() {
    String text = input.getText();
    if (text.length() > 0) {
      if (user.getNick().equals(VariableStore.account.getLogin()))
        comm.sendDirectMessage(text);
      else {
        // Slash commands other than /me are handled here. The matching is a case-insensitive
        // prefix match, so "/clsx" also clears the screen. Unknown commands go to the framework,
        // and a non-null result is shown as a system line.
        if (text.startsWith("/") && !text.toLowerCase().startsWith("/me ")) {
          if (text.toLowerCase().startsWith("/cls")) {
            clearScreen();
          } else if (text.toLowerCase().startsWith("/lock")) {
            stayAtBottom = false;
          } else if (text.toLowerCase().startsWith("/unlock")) {
            stayAtBottom = true;
          } else {
            text = gcom.evaluateCommand(text, user);
            if (text != null)
              this.text.append("*** " + text + "\n");
          }
        } else {
          // "/me waves" is sent as "ACTION waves" framed by the action character, then echoed so
          // it appears as an action line.
          if (text.toLowerCase().startsWith("/me ")) text = VariableStore.actionChar + "ACTION " + text.substring(4) + VariableStore.actionChar;
          comm.sendPrivateMessage(user.getNick(), text);
          messageReceived(VariableStore.account.getLogin(), text);
        }
      }
      input.setText("");
    }
  }

  /**
   * Outside local mode the disclaimer is shown and sent first; while away, the away message
   * follows. Each one is also echoed into the transcript.
   */
  public void incomingChat() {
    if (!VariableStore.localMode) {
      messageReceived(VariableStore.account.getLogin(), VariableStore.disclaimerMessage);
      comm.sendPrivateMessage(user.getNick(), VariableStore.disclaimerMessage);
    }
    if (VariableStore.isAway) {
      messageReceived(VariableStore.account.getLogin(), VariableStore.awayMessage);
      comm.sendPrivateMessage(user.getNick(), VariableStore.awayMessage);
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("showprofile"))
      showProfile();
    else if (e.getActionCommand().equals("linkClicked"))
      GcomUtils.openInBrowser(e.getSource().toString());
    else if (e.getActionCommand().equals("userInfo"))
      new UserDetails(user, gcom);
    else if (e.getActionCommand().equals("userEditor"))
      new UserEditor(user, gcom);
    else if (e.getActionCommand().equals("lockPhotos"))
      changePhotoLockStatus();
  }

  /**
   * Locked photos are unlocked by accepting the request, and unlocked photos are locked.
   * isPhotosLocked is changed only by setMyPrivatesLocked, not here.
   */
  private void changePhotoLockStatus() {
    if (isPhotosLocked) {
      VariableStore.httpCom.acceptPrivatePhotoRequest(user);
    } else {
      VariableStore.httpCom.lockPrivatePhotos(user);
    }
  }

  /**
   * Clears the allowed flag, blocks the user through the framework, then closes the window the
   * same way closeChatDialog does.
   */
  final void blockUser() {
    user.setAllowed(false);
    gcom.blockUser(user.getNick());
    setVisible(false);
    WindowListener[] listeners = getWindowListeners();
    for (int i = 0; i < listeners.length; i++)
      listeners[i].windowClosing(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  final void blockBio() {
    // The prompt starts with the user's raw bio. Cancelling returns null, and then nothing is
    // blocked.
    String bio = JOptionPane.showInputDialog(this, "Enter the bio wildcard to block.", user != null ? user.getRawBio() : statusLabel.getText());
    if (bio != null) {
      gcom.blockBio(bio);
      blockUser();
    }
  }

  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      // The chosen list opens a StatementPicker, and any statement picked is appended to the
      // input. The listener is removed while the selection returns to the prompt, so the reset
      // does not open another picker.
      StatementList sl = (StatementList)insertStatement.getSelectedItem();
      StatementPicker p = new StatementPicker(this, sl);
      if (p.getStatement() != null)
        input.setText(input.getText() + p.getStatement());
      p.dispose();
      insertStatement.removeItemListener(this);
      insertStatement.setSelectedIndex(0);
      insertStatement.addItemListener(this);
    }
  }

  /**
   * Accepts copy drags onto the transcript. A dropped file list is stored in filesToTransfer, and
   * a framed FILE_SEND_REQUEST is sent; its trailing text is meant for recipients without this
   * client. Later replies are handled by messageReceived. Drops of other kinds fail, and drags
   * without a copy action are rejected.
   */
  class TextDropTargetListener implements DropTargetListener {
    public TextDropTargetListener() {
    }

    public void dragEnter(DropTargetDragEvent event) {
    }

    public void dragExit(DropTargetEvent event) {
    }

    public void dragOver(DropTargetDragEvent event) {
      // Accepting the copy on every drag-over keeps the copy cursor shown while dragging.
      event.acceptDrag(DnDConstants.ACTION_COPY);
    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

    public void drop(DropTargetDropEvent event) {
      if ((event.getSourceActions() & DnDConstants.ACTION_COPY) != 0) {
        event.acceptDrop(DnDConstants.ACTION_COPY);
        Transferable transferable = event.getTransferable();

        DataFlavor[] flavors = event.getCurrentDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
          DataFlavor dataFlavor = flavors[i];
          try {
            if (dataFlavor.equals(DataFlavor.javaFileListFlavor)) {
              List fileList = (List)transferable.getTransferData(dataFlavor);
              // action: send file send request and wait for response
              System.out.println("files dropped:");
              for (int k = 0; k < fileList.size(); k++) {
                System.out.println(fileList.get(k).toString());
              }
              filesToTransfer = fileList;
              comm.sendPrivateMessage(user.getNick(), VariableStore.actionChar + "FILE_SEND_REQUEST - unable to accept request. you need gccc to receive files - free download at www.vendor.example/gccc" + VariableStore.actionChar);
              text.append("*** file send request sent. awaiting response...\n");
              event.dropComplete(true);
              return;
            }
          } catch (Exception e) {
            // If reading the dropped data fails, the drop is reported as failed and the other
            // flavors are not tried.
            event.dropComplete(false);
            return;
          }
        }
        event.dropComplete(false);
      } else {
        event.rejectDrop();
      }
    }
  }
}

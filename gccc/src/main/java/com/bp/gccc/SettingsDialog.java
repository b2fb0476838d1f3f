/*
 * Lets the user view and change the chat client's stored settings in a modeless dialog with four
 * tabs: general options and message styles, blocking wildcards and the unblock question, user
 * actions and highlights, and file locations. The constructor clones the stored wildcard,
 * highlight and action Vectors from VariableStore and loads the style fields from properties; all
 * edits then touch only these copies, the style fields and the Swing controls. On save,
 * actionPerformed writes everything back into VariableStore's properties, its static fields and
 * lists, then into LocalDBManager, and closes; cancel just closes. Each JList mirrors its Vector,
 * and ActionsTableModel reads userActionsList directly, so every change to a list is followed by a
 * refresh of its view.
 */
package com.bp.gccc;

import com.Ostermiller.util.Browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * A modal-less JDialog that is itself the ActionListener of the bottom save and cancel buttons and
 * of the browser button; every other control gets its own anonymous listener created in
 * initComponents.
 */
public class
        SettingsDialog
        extends JDialog
        implements ActionListener
{
    /**
     * bunch-o-vars
     */
    private int width = 650;
    /**
     * Dialog size in pixels; the constructor places a box of this size centred on the parent
     * window.
     */
    private int height = 550;
    /**
     * Each JList shows a snapshot array of its Vector, and every handler that changes the Vector
     * calls setListData again, so row i of a list is always element i of its Vector; the edit
     * handlers and the save path rely on that match.
     */
    private JList bioWildcardsList;
    private JList nickWildcardsList;
    private JList msgWildcardsList;
    private JList highlightsWildcardList;
    /**
     * Working copies cloned from VariableStore in the constructor. Vector.clone is shallow, so the
     * elements are shared, but adding or removing here leaves the stored Vectors untouched until
     * save copies the results back.
     */
    private Vector bioList;
    private Vector nickList;
    private Vector msgList;

    /**
     * Each box is seeded either from a property or from a VariableStore flag and is read back only
     * in actionPerformed when save is pressed.
     */
    private JCheckBox logBox;
    private JCheckBox blockBox;
    private JCheckBox showJoinBox;
    private JCheckBox showPartBox;
    private JCheckBox showBioBox;
    private JCheckBox fontUnderlineBox;
    private JCheckBox fontBoldBox;
    private JCheckBox fontItalicBox;
    private JCheckBox javaLookBox;
    private JCheckBox timestampBox;
    /**
     * Read live by every preview label's paintComponent rather than copied into a field, so
     * ticking it changes the previews at their next repaint.
     */
    JCheckBox fontAntiAliasBox;
    private JCheckBox downloadProfilesBox;
    private JCheckBox showThumbnailsBox;
    private JCheckBox printBioBox;
    private JCheckBox alwaysBlockPrivatesBox;
    private JCheckBox saveLogToFileBox;
    private JCheckBox saveLoginBox;
    private JCheckBox updateBioWildcardsBox;
    private JCheckBox updateMessageWildcardsBox;
    private JCheckBox updateNickWildcardsBox;
    private JCheckBox updateActionsBox;
    private JCheckBox blockBioContainsNickBox;
    private JCheckBox blockBioIsBlankBox;
    private JCheckBox alwaysJoinFirstBox;
    private JCheckBox acceptPrivatePhotoRequestsBox;
    private JCheckBox focusFixBox;
    private JCheckBox saveChannelLogBox;

    /**
     * Alias for this dialog, used as the parent of the option, colour and file dialogs inside
     * anonymous listeners, where a bare this would be the listener object.
     */
    private JDialog settingsDialog;
    private JComboBox fontSizeBox;
    private JComboBox fontFamilyBox;
    private JComboBox fontNameBox;
    /**
     * Point size shared by all eight previews; loaded from the fontSize property, changed by
     * fontSizeBox and written back by setFontVariables.
     */
    private int fontSize;
    /**
     * Per-message-type style flags, all edited through the one set of Bold, Underline and Italic
     * boxes. Which flag a box writes depends on the fontNameBox index: 0 default, 1 user, 2
     * action, 3 notice, 4 join, 5 part, 6 URL, 7 me.
     */
    boolean fontURLUnderline;
    private boolean fontURLBold;
    boolean fontNoticeUnderline;
    private boolean fontNoticeBold;
    boolean fontActionUnderline;
    private boolean fontActionBold;
    boolean fontUserUnderline;
    private boolean fontUserBold;
    boolean fontJoinUnderline;
    private boolean fontJoinBold;
    boolean fontPartUnderline;
    private boolean fontPartBold;
    boolean fontMeUnderline;
    private boolean fontMeBold;
    private boolean fontUserItalic;
    private boolean fontJoinItalic;
    private boolean fontPartItalic;
    private boolean fontMeItalic;
    private boolean fontURLItalic;
    private boolean fontNoticeItalic;
    private boolean fontActionItalic;
    private boolean fontDefaultItalic;
    private boolean fontDefaultBold;
    boolean fontDefaultUnderline;
    /**
     * Text colour per message type, using the same index mapping as the style flags. They come
     * from parseColor, which returns black for a missing or unreadable value, so none starts out
     * null.
     */
    Color defaultColor, actionColor, urlColor, userColor,
            noticeColor, joinColor, partColor, meColor;
    /**
     * Its background shows the colour of the message type selected in fontNameBox and is also the
     * starting colour offered by the chooser.
     */
    private JButton fontColorButton;
    /**
     * The button background is the only place the chosen chat background colour is held;
     * updatePreviews and save both read it from here.
     */
    private JButton defaultBackgroundColor;
    /**
     * Same pattern as the background button: the highlight colour lives only in this button's
     * background until save stores it.
     */
    private JButton highlightColor;
    /**
     * Working copy of the UserAction entries; ActionsTableModel reads this Vector on every call,
     * so each change must be followed by actionsTableModel.dataChanged() for the table to show it.
     */
    private Vector userActionsList;
    /**
     * Highlight words; entries added through this dialog are lower-cased with one leading and one
     * trailing asterisk removed. The list is sorted only when the dialog opens.
     */
    private Vector highlightsList;
    private JTextField actionNameField;
    private JTextField actionField;
    /**
     * Besides holding the received-files directory, its text is the start directory of all three
     * file choosers on the file locations tab.
     */
    private JTextField receivedPathField;
    private JTextField newMessageField;
    private JTextField newPrivateField;
    /**
     * Both fields are trimmed on save and stored as properties and in VariableStore's static
     * fields.
     */
    private JTextField unblockQuestion;
    private JTextField unblockAnswer;

    private ActionsTableModel actionsTableModel;
    private JTable actionsTable;

    /**
     * One preview label per message type, styled by updatePreviews; each paints its own underline
     * because the Font built there carries only bold and italic.
     */
    private JLabel prevDefault;
    private JLabel prevUser;
    private JLabel prevAction;
    private JLabel prevNotice;
    private JLabel prevJoin;
    private JLabel prevPart;
    private JLabel prevUrl;
    private JLabel prevMine;

    public
    SettingsDialog(Frame parent, GcomFramework gcom)
    {
        // The last argument false makes the dialog modeless, so the parent window stays usable
        // while the settings are open.
        super(parent, "gccc settings for " + VariableStore.account.getLogin(),
                false);
        // Closing from the title bar delivers windowClosing to the listeners and then disposes,
        // which is the same pair of steps closeWindow performs for save and cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        settingsDialog = this;
        // Edits happen on these clones, so cancelling needs no undo: the dialog is disposed and
        // VariableStore still holds the old lists.
        bioList = (Vector)VariableStore.bioWildcardsUnedited.clone();
        nickList = (Vector)VariableStore.nickWildcardsUnedited.clone();
        msgList = (Vector)VariableStore.msgWildcardsUnedited.clone();
        userActionsList = (Vector)VariableStore.userActions.clone();
        highlightsList = (Vector)VariableStore.highlights.clone();
        // Highlights, nicks and messages are shown in their natural sort order; the bio list keeps
        // the order it was stored in.
        Collections.sort(highlightsList);
        Collections.sort(nickList);
        Collections.sort(msgList);

        // initFontVariables has to run first, because initComponents seeds the style checkboxes,
        // the colour button and the first preview pass from the fields it fills.
        initFontVariables();
        initComponents();

        // Centres the dialog on the parent: with parent bounds x=100, y=100, 800 by 600, the
        // centre is (500, 400), so the dialog lands at (500 - 325, 400 - 275) = (175, 125) with
        // size 650 by 550.
        setBounds((int)parent.getBounds().getCenterX() - width / 2,
                (int)parent.getBounds().getCenterY() - height / 2,
                width,
                height);
    }

    private void
    closeWindow()
    {
        // dispose() alone would report windowClosed but never windowClosing, so a closing event is
        // handed by hand to every registered listener first; save and cancel thereby give
        // listeners the same notice a title-bar close gives.
        WindowListener[] listeners = getWindowListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].windowClosing(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }
        dispose();
    }

    private void
    initComponents()
    {
        // first make tabs
        JTabbedPane tabbedPane = new JTabbedPane();
        // The three panels use BorderLayout so the content added later to their centre fills the
        // tab.
        JPanel generalTab = new JPanel(new BorderLayout());
        JPanel blockingTab = new JPanel(new BorderLayout());
        JPanel fileTab = new JPanel(new BorderLayout());

        // first tab - general settings
        bioWildcardsList = new JList(bioList.toArray());
        nickWildcardsList = new JList(nickList.toArray());
        msgWildcardsList = new JList(msgList.toArray());
        // The general tab is split into two equal columns: the option checkboxes on the left and
        // the message style editor on the right.
        JPanel gridPanel = new JPanel(new GridLayout(1, 2, 5, 5));

        // GridLayout(0, 1) means one column with as many rows as boxes are added.
        JPanel boxPanel = new JPanel(new GridLayout(0, 1, 0, 0));

        // A property-backed box is ticked only when the key exists and equals "true" ignoring
        // case; a missing key or any other text leaves it clear. Save writes "true" or "false"
        // back under the same key, so the value round-trips.
        logBox = new JCheckBox("save conversation logs",
                VariableStore.properties.getProperty("saveLog") != null &&
                        VariableStore.properties.getProperty("saveLog")
                        .equalsIgnoreCase
                        ("true"));
        logBox.setToolTipText("saves private conversations in the database");

        javaLookBox = new JCheckBox("use Java Look and Feel (after restart)",
                VariableStore.properties.getProperty("javaLook") != null &&
                        VariableStore.properties.getProperty("javaLook")
                        .equalsIgnoreCase
                        ("true"));

        timestampBox = new JCheckBox("prefix messages with time stamp",
                VariableStore.properties.getProperty("timestamp") != null &&
                        VariableStore.properties.getProperty("timestamp")
                        .equalsIgnoreCase
                        ("true"));

        blockBox = new JCheckBox("announce blocked",
                VariableStore.properties.getProperty("announceBanned") != null
                        && VariableStore.properties.getProperty
                        ("announceBanned")
                        .equalsIgnoreCase
                        ("true"));
        blockBox.setToolTipText("<html>notify in channel when blocked user "
                + "enters channel<br>or attemts to send private message</html>");

        showJoinBox = new JCheckBox("announce JOIN",
                VariableStore.properties.getProperty("showJoin") != null &&
                        VariableStore.properties.getProperty("showJoin")
                        .equalsIgnoreCase
                        ("true"));
        showJoinBox.setToolTipText("notify in channel when a user joins");
        showPartBox = new JCheckBox("announce PART",
                VariableStore.properties.getProperty("showPart") != null &&
                        VariableStore.properties.getProperty("showPart")
                        .equalsIgnoreCase
                        ("true"));
        showPartBox.setToolTipText("notify in channel when a user exits");
        showBioBox = new JCheckBox("show BIO when user joins",
                VariableStore.properties.getProperty("showBio") != null &&
                        VariableStore.properties.getProperty("showBio")
                        .equalsIgnoreCase
                        ("true"));
        showBioBox.setToolTipText("works in conjunction with 'announce"
                + " JOIN'. shows the user's bio when he joins.");

        downloadProfilesBox = new JCheckBox("store pictures locally",
                VariableStore.properties.getProperty("downloadProfiles") !=
                        null &&  VariableStore.properties.getProperty(
                        "downloadProfiles").equalsIgnoreCase("true"));

        showThumbnailsBox = new JCheckBox("show thumbnails in user list",
                VariableStore.properties.getProperty("showThumbnails") !=
                        null && VariableStore.properties.getProperty(
                        "showThumbnails").equalsIgnoreCase("true"));
        showThumbnailsBox.setToolTipText("displays each users' photo in the"
                + " user list of the main window and channel windows");

        printBioBox = new JCheckBox("show bio in user list",
                VariableStore.properties.getProperty("printBio") !=
                        null && VariableStore.properties.getProperty("printBio")
                        .equalsIgnoreCase("true"));
        printBioBox.setToolTipText("works in conjunction with 'show thumbnails'"
                + " and also displays the user's bio next to the photo in the"
                + " user list");

        alwaysBlockPrivatesBox = new JCheckBox("block all privates",
                VariableStore.properties.getProperty("alwaysBlockPrivates") !=
                        null && VariableStore.properties.getProperty(
                        "alwaysBlockPrivates").equalsIgnoreCase("true"));
        alwaysBlockPrivatesBox.setToolTipText("block privates except from"
                + " friends and users that answer question.");

        saveLogToFileBox = new JCheckBox("save conversation logs to text file",
                VariableStore.properties.getProperty("saveLogToFile") != null
                        && VariableStore.properties.getProperty(
                        "saveLogToFile").equalsIgnoreCase("true"));
        saveLogToFileBox.setToolTipText("<html>conversation logs are saved "
                + "in the logs folder under your user directory.<br>only if "
                + "'save conversation logs' is checked!</html>");

        saveChannelLogBox = new JCheckBox("save channel logs to text file",
                VariableStore.properties.getProperty("saveChannelLog") != null
                        && VariableStore.properties.getProperty(
                        "saveChannelLog").equalsIgnoreCase("true"));
        saveChannelLogBox.setToolTipText("saves channel logs to the " +
                "'channel_logs' folder");

        saveLoginBox = new JCheckBox("remember login name and password",
                VariableStore.properties.getProperty("saveLogin") != null &&
                        VariableStore.properties.getProperty("saveLogin")
                        .equalsIgnoreCase("true"));
        saveLoginBox.setToolTipText("saves the login name and encrypted"
                + " password in the file '.gccc' in the user's home directory");

        // These five boxes take their start state from VariableStore flags rather than properties;
        // save still writes both the flag and a property for each.
        blockBioContainsNickBox = new JCheckBox("block user if bio contains" +
                " nick", VariableStore.blockBioContainsNick);
        blockBioIsBlankBox = new JCheckBox("block user if bio is blank",
                VariableStore.blockBioIsBlank);

        alwaysJoinFirstBox = new JCheckBox("always join first channel",
                VariableStore.alwaysJoinFirst);
        alwaysJoinFirstBox.setToolTipText("when multiple sub-channels exist, " +
                "gccc will always try to join the first one.");

        acceptPrivatePhotoRequestsBox = new JCheckBox("accept private photo " +
                "unlock requests", VariableStore.acceptPrivatePhotoRequests);
        acceptPrivatePhotoRequestsBox.setToolTipText("uncheck this option if " +
                "you don't want to see unlock requests for your private " +
                "photos.");
        
        focusFixBox = new JCheckBox("fix focus problem for private chat window"
                , VariableStore.focusFix);
        focusFixBox.setToolTipText("check this option if you experience focus "
                + "problems with the private chat dialog.");

        downloadProfilesBox.setToolTipText("<html>downloads profile and " +
                "pictures of users that PVT you.<br>these can be viewed in " +
                "the users browser.</html>");

        // The order of these add calls sets the top-to-bottom order of the boxes on screen, which
        // differs from the order they were created in.
        boxPanel.add(logBox);
        boxPanel.add(saveLogToFileBox);
        boxPanel.add(saveChannelLogBox);
        boxPanel.add(downloadProfilesBox);
        boxPanel.add(javaLookBox);
        boxPanel.add(timestampBox);
        boxPanel.add(blockBox);
        boxPanel.add(showJoinBox);
        boxPanel.add(showPartBox);
        boxPanel.add(showBioBox);
        boxPanel.add(showThumbnailsBox);
        boxPanel.add(printBioBox);
        boxPanel.add(alwaysBlockPrivatesBox);
        boxPanel.add(saveLoginBox);
        boxPanel.add(alwaysJoinFirstBox);
        boxPanel.add(blockBioIsBlankBox);
        boxPanel.add(blockBioContainsNickBox);
        boxPanel.add(acceptPrivatePhotoRequestsBox);
        boxPanel.add(focusFixBox);

        JPanel panel = new JPanel(new BorderLayout());
        // Placing the grid at NORTH keeps it at its preferred height instead of stretching each
        // row down the whole column.
        panel.add(boxPanel, BorderLayout.NORTH);
        gridPanel.add(panel);


        /*
         * second col - top entry - configure message styles.
         * default color, bold, underline
         * when user makes changes, the preview labels show previews
         */
        JPanel topFontPanel = new JPanel(new BorderLayout(5, 5));
        // Starts with the default type's flag, matching the index 0 fontNameBox is set to below.
        fontBoldBox = new JCheckBox("Bold", fontDefaultBold);
        // Writes the box state into the flag of whichever message type fontNameBox shows, then
        // refreshes the previews. For example, with "url/hyperlinks" (index 6) selected, ticking
        // Bold sets fontURLBold to true. An index outside 0 to 7 changes no flag.
        fontBoldBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean c = ((JCheckBox)e.getSource()).isSelected();
                int selection = fontNameBox.getSelectedIndex();
                switch (selection) {
                    case 0:
                        fontDefaultBold = c;
                        break;
                    case 1:
                        fontUserBold = c;
                        break;
                    case 2:
                        fontActionBold = c;
                        break;
                    case 3:
                        fontNoticeBold = c;
                        break;
                    case 4:
                        fontJoinBold = c;
                        break;
                    case 5:
                        fontPartBold = c;
                        break;
                    case 6:
                        fontURLBold = c;
                        break;
                    case 7:
                        fontMeBold = c;
                        break;
                }
                updatePreviews();
            }
        });

        fontUnderlineBox = new JCheckBox("Underline", fontDefaultUnderline);
        // Same index mapping as the Bold listener, for underline; the preview labels test these
        // flags when they paint their own underline.
        fontUnderlineBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean c = ((JCheckBox)e.getSource()).isSelected();
                int selection = fontNameBox.getSelectedIndex();
                switch (selection) {
                    case 0:
                        fontDefaultUnderline = c;
                        break;
                    case 1:
                        fontUserUnderline = c;
                        break;
                    case 2:
                        fontActionUnderline = c;
                        break;
                    case 3:
                        fontNoticeUnderline = c;
                        break;
                    case 4:
                        fontJoinUnderline = c;
                        break;
                    case 5:
                        fontPartUnderline = c;
                        break;
                    case 6:
                        fontURLUnderline = c;
                        break;
                    case 7:
                        fontMeUnderline = c;
                        break;
                }
                updatePreviews();
            }
        });

        fontItalicBox = new JCheckBox("Italic", fontDefaultItalic);
        // Same index mapping again; the italic flags feed the style value computed in
        // updatePreviews.
        fontItalicBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean c = ((JCheckBox)e.getSource()).isSelected();
                int selection = fontNameBox.getSelectedIndex();
                switch (selection) {
                    case 0:
                        fontDefaultItalic = c;
                        break;
                    case 1:
                        fontUserItalic = c;
                        break;
                    case 2:
                        fontActionItalic = c;
                        break;
                    case 3:
                        fontNoticeItalic = c;
                        break;
                    case 4:
                        fontJoinItalic = c;
                        break;
                    case 5:
                        fontPartItalic = c;
                        break;
                    case 6:
                        fontURLItalic = c;
                        break;
                    case 7:
                        fontMeItalic = c;
                        break;
                }
                updatePreviews();
            }
        });

        fontColorButton = new JButton();
        fontColorButton.setForeground(Color.gray);
        fontColorButton.setBackground(defaultColor);
        // showDialog returns null when the chooser is cancelled, and then nothing changes and the
        // previews are not refreshed. Otherwise the button shows the new colour and the colour
        // field of the selected message type takes it.
        fontColorButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Color c = ((JButton)e.getSource()).getBackground();
                c = JColorChooser.showDialog(settingsDialog, "choose font color", c);
                if (c != null) {
                    ((JButton)e.getSource()).setBackground(c);
                    int selection = fontNameBox.getSelectedIndex();
                    switch (selection) {
                        case 0:
                            defaultColor = c;
                            break;
                        case 1:
                            userColor = c;
                            break;
                        case 2:
                            actionColor = c;
                            break;
                        case 3:
                            noticeColor = c;
                            break;
                        case 4:
                            joinColor = c;
                            break;
                        case 5:
                            partColor = c;
                            break;
                        case 6:
                            urlColor = c;
                            break;
                        case 7:
                            meColor = c;
                            break;
                    }
                    updatePreviews();
                }
            }
        });

        panel = new JPanel(new GridLayout(1, 2, 5, 5));
        panel.setBorder(new TitledBorder("Default font"));

        // The only sizes the user can pick; the box is not editable.
        String[] sizeItems = { "10", "11", "12", "14", "16", "18" };
        fontSizeBox = new JComboBox(sizeItems);
        // Selected before the listener is attached, so updatePreviews does not run while the
        // preview labels are still null. A non-editable JComboBox ignores a value not in its list,
        // so a stored size such as 13 leaves the box showing 10 while fontSize stays 13 until the
        // user picks a size.
        fontSizeBox.setSelectedItem(Integer.toString(fontSize));
        fontSizeBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The items are the size strings above, so this parse always sees a whole number.
                fontSize = Integer.parseInt(((JComboBox)e.getSource()).getSelectedItem().toString());
                updatePreviews();
            }
        });

        JPanel subPanel = new JPanel(new BorderLayout());
        subPanel.add(new JLabel("Size: "), BorderLayout.WEST);
        subPanel.add(fontSizeBox, BorderLayout.CENTER);
        panel.add(subPanel);

        // Family names of every font the local graphics environment offers.
        String[] familyItems = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        fontFamilyBox = new JComboBox(familyItems);
        String fontFamily = VariableStore.properties.getProperty("fontFamily");
        // Also selected before its listener exists. The family is not kept in a field;
        // updatePreviews and save read it from this box each time.
        fontFamilyBox.setSelectedItem(fontFamily);
        fontFamilyBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updatePreviews();
            }
        });

        subPanel = new JPanel(new BorderLayout());
        subPanel.add(new JLabel("Font: "), BorderLayout.WEST);
        subPanel.add(fontFamilyBox, BorderLayout.CENTER);
        panel.add(subPanel);

        defaultBackgroundColor = new JButton();
        defaultBackgroundColor.setPreferredSize(new Dimension(20, 20));
        defaultBackgroundColor.setForeground(Color.gray);
        // parseColor yields black when the backgroundColor property is missing or cannot be read.
        defaultBackgroundColor.setBackground(parseColor(VariableStore.properties.getProperty("backgroundColor")));
        // updatePreviews runs even after a cancelled chooser; the previews then simply redraw with
        // the unchanged background.
        defaultBackgroundColor.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Color c = ((JButton)e.getSource()).getBackground();
                c = JColorChooser.showDialog(settingsDialog, "Choose default background color", c);
                if (c != null) {
                    ((JButton)e.getSource()).setBackground(c);
                }
                updatePreviews();
            }
        });

        topFontPanel.add(panel, BorderLayout.NORTH);
        panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

        // parseBoolean treats a missing fontAntiAlias property as false, so the box starts
        // unticked.
        fontAntiAliasBox = new JCheckBox("Anti-Alias ", parseBoolean(VariableStore.properties.getProperty("fontAntiAlias")));
        fontAntiAliasBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updatePreviews();
            }
        });

        panel.add(fontAntiAliasBox);
        panel.add(new JLabel("  Background: "));
        panel.add(defaultBackgroundColor);

        highlightColor = new JButton();
        highlightColor.setPreferredSize(new Dimension(20, 20));
        highlightColor.setForeground(Color.gray);
        highlightColor.setBackground(parseColor(VariableStore.properties.getProperty("highlightColor")));
        // Only the button changes here; no preview shows the highlight colour, and it is stored on
        // save from the button background.
        highlightColor.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Color c = ((JButton)e.getSource()).getBackground();
                c = JColorChooser.showDialog(settingsDialog, "choose highlight color", c);
                if (c != null) {
                    ((JButton)e.getSource()).setBackground(c);
                }
            }
        });

        panel.add(new JLabel("  Highlight: "));
        panel.add(highlightColor);

        topFontPanel.add(panel, BorderLayout.CENTER);

        // The index order of these names defines the 0 to 7 mapping used by all four style
        // listeners and this box's own listener; a new message type needs matching cases there, a
        // preview in updatePreviews and keys in initFontVariables and setFontVariables.
        String nameItems[] = { "default text", "user names", "action/slap messages",
                "program notices", "user join messages", "user part/leave messages",
                "url/hyperlinks", "messages I send" };

        fontNameBox = new JComboBox(nameItems);
        // Set before the listener is added, so no load of the shared controls happens here; they
        // were already created with the default type's values.
        fontNameBox.setSelectedIndex(0);
        // Loads the chosen type's flags and colour into the shared controls. JCheckBox.setSelected
        // fires no ActionEvent, so this does not run the style listeners and cannot write one
        // type's values into another's flags.
        fontNameBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int selection = ((JComboBox)e.getSource()).getSelectedIndex();
                switch (selection) {
                    case 0:
                        fontBoldBox.setSelected(fontDefaultBold);
                        fontUnderlineBox.setSelected(fontDefaultUnderline);
                        fontItalicBox.setSelected(fontDefaultItalic);
                        fontColorButton.setBackground(defaultColor);
                        break;
                    case 1:
                        fontBoldBox.setSelected(fontUserBold);
                        fontUnderlineBox.setSelected(fontUserUnderline);
                        fontItalicBox.setSelected(fontUserItalic);
                        fontColorButton.setBackground(userColor);
                        break;
                    case 2:
                        fontBoldBox.setSelected(fontActionBold);
                        fontUnderlineBox.setSelected(fontActionUnderline);
                        fontItalicBox.setSelected(fontActionItalic);
                        fontColorButton.setBackground(actionColor);
                        break;
                    case 3:
                        fontBoldBox.setSelected(fontNoticeBold);
                        fontUnderlineBox.setSelected(fontNoticeUnderline);
                        fontItalicBox.setSelected(fontNoticeItalic);
                        fontColorButton.setBackground(noticeColor);
                        break;
                    case 4:
                        fontBoldBox.setSelected(fontJoinBold);
                        fontUnderlineBox.setSelected(fontJoinUnderline);
                        fontItalicBox.setSelected(fontJoinItalic);
                        fontColorButton.setBackground(joinColor);
                        break;
                    case 5:
                        fontBoldBox.setSelected(fontPartBold);
                        fontUnderlineBox.setSelected(fontPartUnderline);
                        fontItalicBox.setSelected(fontPartItalic);
                        fontColorButton.setBackground(partColor);
                        break;
                    case 6:
                        fontBoldBox.setSelected(fontURLBold);
                        fontUnderlineBox.setSelected(fontURLUnderline);
                        fontItalicBox.setSelected(fontURLItalic);
                        fontColorButton.setBackground(urlColor);
                        break;
                    case 7:
                        fontBoldBox.setSelected(fontMeBold);
                        fontUnderlineBox.setSelected(fontMeUnderline);
                        fontItalicBox.setSelected(fontMeItalic);
                        fontColorButton.setBackground(meColor);
                        break;
                }
            }
        });

        subPanel = new JPanel(new BorderLayout());
        subPanel.add(new JLabel("Message type: "), BorderLayout.WEST);
        subPanel.add(fontNameBox, BorderLayout.CENTER);
        topFontPanel.add(subPanel, BorderLayout.SOUTH);

        JPanel centerFontPanel = new JPanel(new BorderLayout(5, 5));
        // Two by two grid: Bold and Underline on the first row, Italic and the colour sub-panel on
        // the second.
        panel = new JPanel(new GridLayout(2, 2, 5, 5));
        panel.add(fontBoldBox);
        panel.add(fontUnderlineBox);
        panel.add(fontItalicBox);

        subPanel = new JPanel(new BorderLayout());
        subPanel.add(new JLabel("Color: "), BorderLayout.CENTER);
        subPanel.add(fontColorButton, BorderLayout.EAST);
        panel.add(subPanel);
        centerFontPanel.add(panel, BorderLayout.NORTH);

        // Four rows of two, filled row by row with the eight previews in message-type order.
        panel = new JPanel(new GridLayout(4, 2, 2, 2));

        // preview labels honour the anti-alias setting and draw their own underline
        prevDefault = new JLabel("Default Font")
        {
            // The anti-alias hint is set before super.paintComponent so the label text drawn by
            // the look-and-feel uses it; the checkbox is read on every paint.
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontDefaultUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    // Baseline of vertically centred text plus one pixel: with height 20, ascent
                    // 12 and descent 3, y = (20 + 12 - 3) / 2 + 1 = 14 + 1 = 15.
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    // The line runs from x = 0 to the pixel width of the text, which matches a
                    // text-only label with the default leading alignment.
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };
        // Each of the remaining previews repeats the same painting and differs only in the
        // underline flag it tests.
        prevUser = new JLabel("User Names")
        {
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontUserUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };
        prevAction = new JLabel("Actions")
        {
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontActionUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };
        prevNotice = new JLabel("Notices")
        {
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontNoticeUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };
        prevJoin = new JLabel("User Join")
        {
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontJoinUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };
        prevPart = new JLabel("User Part")
        {
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontPartUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };
        prevUrl = new JLabel("Hyperlinks")
        {
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontURLUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };
        prevMine = new JLabel("My Messages")
        {
            protected void paintComponent(Graphics g)
            {
                if (fontAntiAliasBox.isSelected()) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                super.paintComponent(g);
                if (fontMeUnderline) {
                    FontMetrics fm = g.getFontMetrics();
                    int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
                    g.setColor(getForeground());
                    g.drawLine(0, y, fm.stringWidth(getText()), y);
                }
            }
        };

        // JLabel is transparent by default; making the previews opaque lets the background colour
        // set in updatePreviews actually be painted.
        prevDefault.setOpaque(true);
        prevUser.setOpaque(true);
        prevAction.setOpaque(true);
        prevNotice.setOpaque(true);
        prevJoin.setOpaque(true);
        prevPart.setOpaque(true);
        prevUrl.setOpaque(true);
        prevMine.setOpaque(true);

        panel.add(prevDefault);
        panel.add(prevUser);
        panel.add(prevAction);
        panel.add(prevNotice);
        panel.add(prevJoin);
        panel.add(prevPart);
        panel.add(prevUrl);
        panel.add(prevMine);

        centerFontPanel.add(panel, BorderLayout.CENTER);

        // First styling pass, made once all eight labels exist; after this every change reaches
        // the previews through the listeners above.
        updatePreviews();

        JPanel fontPanel = new JPanel(new BorderLayout(5, 5));
        fontPanel.add(topFontPanel, BorderLayout.NORTH);
        fontPanel.add(centerFontPanel, BorderLayout.CENTER);

        fontPanel.setBorder(new TitledBorder("Configure message styles"));
        gridPanel.add(fontPanel);
        generalTab.add(gridPanel);

        // middle of second tab - wildcards settings
        updateBioWildcardsBox = new JCheckBox("auto-update from server",
                VariableStore.updateBioWildcards);
        JPanel centerPanel = new JPanel(new BorderLayout());
        // GridLayout(1, 3): bio, nick and message wildcard columns side by side with equal widths.
        JPanel wildcardsPanel = new JPanel(new GridLayout(1, 3));


        JPanel btnPanel;
        JButton btn;

        JPanel wildPanel = new JPanel(new BorderLayout(5, 5));
        wildPanel.setBorder(new TitledBorder("wildcards for bios"));
        wildPanel.add(updateBioWildcardsBox, BorderLayout.NORTH);
        // No horizontal scroll bar, so long wildcards are cut off at the column edge rather than
        // scrolled sideways.
        wildPanel.add(new JScrollPane(bioWildcardsList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

        btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        btn = new JButton("add");
        // A cancelled prompt returns null and is ignored, and an entry already in bioList by
        // equals is skipped; anything else is appended at the end and the list view is rebuilt
        // from the Vector.
        btn.addActionListener(new ActionListener()
        {   //add wildcard
            public void actionPerformed(ActionEvent e)
            {
                String newWildcard = JOptionPane.showInputDialog(
                        settingsDialog, "enter wildcard to add",
                        "add new wildcard for nicks",
                        JOptionPane.QUESTION_MESSAGE);
                if (newWildcard != null && !bioList.contains(newWildcard)) {
                    bioList.add(newWildcard);
                    bioWildcardsList.setListData(bioList.toArray());
                }
            }
        });
        btnPanel.add(btn);

        btn = new JButton("del");
        btn.addActionListener(new ActionListener()
        {   //delete selected wildcard(s)
            public void actionPerformed(ActionEvent e)
            {
                // JList allows multiple selection by default, so every selected row is removed;
                // Vector.remove(Object) drops the first equal element for each one.
                Object[] selected = bioWildcardsList.getSelectedValues();
                for (int j = 0; j < selected.length; j++) {
                    bioList.remove(selected[j]);
                }
                bioWildcardsList.setListData(bioList.toArray());
            }
        });
        btnPanel.add(btn);

        btn = new JButton("edit");
        btn.addActionListener(new ActionListener()
        {   //edit selected wildcard
            public void actionPerformed(ActionEvent e)
            {
                // idx < 0 means nothing is selected. Because the list mirrors bioList, the row
                // index is the Vector index, so removing and inserting at idx replaces the entry
                // in place: editing row 2 of [a, b, c, d] to x gives [a, b, x, d].
                int idx = bioWildcardsList.getSelectedIndex();
                if (idx < 0) return;
                String newValue = JOptionPane.showInputDialog(
                        settingsDialog, "Edit selected wildcard entry",
                        bioWildcardsList.getSelectedValue().toString());
                if (newValue != null) {
                    bioList.removeElementAt(idx);
                    bioList.add(idx, newValue);
                    bioWildcardsList.setListData(bioList.toArray());
                }
            }
        });
        btnPanel.add(btn);

        wildPanel.add(btnPanel, BorderLayout.SOUTH);
        wildcardsPanel.add(wildPanel);

        updateNickWildcardsBox = new JCheckBox("auto-update from server",
                VariableStore.updateNickWildcards);
        wildPanel = new JPanel(new BorderLayout(5, 5));
        wildPanel.setBorder(new TitledBorder("wildcards for nicks"));
        wildPanel.add(updateNickWildcardsBox, BorderLayout.NORTH);
        wildPanel.add(new JScrollPane(nickWildcardsList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

        btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        btn = new JButton("add");
        btn.addActionListener(new ActionListener()
        {   //add wildcard
            public void actionPerformed(ActionEvent e)
            {
                String newWildcard = JOptionPane.showInputDialog(
                        settingsDialog, "enter wildcard to add",
                        "add new wildcard for nicks",
                        JOptionPane.QUESTION_MESSAGE);
                // Here an empty string is rejected as well as a cancelled prompt and an existing
                // entry.
                if (newWildcard != null && newWildcard.length() > 0 &&
                        !nickList.contains(newWildcard)) {
                    nickList.add(newWildcard);
                    nickWildcardsList.setListData(nickList.toArray());
                }
            }
        });
        btnPanel.add(btn);

        btn = new JButton("del");
        btn.addActionListener(new ActionListener()
        {   //delete selected wildcard(s)
            public void actionPerformed(ActionEvent e)
            {
                // Same multi-row removal as the bio list, applied to nickList.
                Object[] selected = nickWildcardsList.getSelectedValues();
                for (int j = 0; j < selected.length; j++) {
                    nickList.remove(selected[j]);
                }
                nickWildcardsList.setListData(nickList.toArray());
            }
        });
        btnPanel.add(btn);

        btn = new JButton("edit");
        btn.addActionListener(new ActionListener()
        {   //edit selected wildcard
            public void actionPerformed(ActionEvent e)
            {
                // Same in-place replacement as the bio edit, relying on nickWildcardsList rows
                // matching nickList indexes.
                int idx = nickWildcardsList.getSelectedIndex();
                if (idx < 0) return;
                String newValue = JOptionPane.showInputDialog(
                        settingsDialog, "Edit selected wildcard entry",
                        nickWildcardsList.getSelectedValue().toString());
                if (newValue != null) {
                    nickList.removeElementAt(idx);
                    nickList.add(idx, newValue);
                    nickWildcardsList.setListData(nickList.toArray());
                }
            }
        });
        btnPanel.add(btn);
        wildPanel.add(btnPanel, BorderLayout.SOUTH);
        wildcardsPanel.add(wildPanel);

        updateMessageWildcardsBox = new JCheckBox("auto-update from server",
                VariableStore.updateMessageWildcards);
        wildPanel = new JPanel(new BorderLayout(5, 5));
        wildPanel.setBorder(new TitledBorder("wildcards for messages"));
        wildPanel.add(updateMessageWildcardsBox, BorderLayout.NORTH);
        wildPanel.add(new JScrollPane(msgWildcardsList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));

        btn = new JButton("add");
        btn.addActionListener(new ActionListener()
        {   //add wildcard
            public void actionPerformed(ActionEvent e)
            {
                String newWildcard = JOptionPane.showInputDialog(
                        settingsDialog, "enter wildcard to add",
                        "add new wildcard for messages",
                        JOptionPane.QUESTION_MESSAGE);
                // Rejects a cancelled prompt, an empty string and an existing entry, then appends
                // and rebuilds the view.
                if (newWildcard != null && newWildcard.length() > 0 &&
                        !msgList.contains(newWildcard)) {
                    msgList.add(newWildcard);
                    msgWildcardsList.setListData(msgList.toArray());
                }
            }
        });
        btnPanel.add(btn);

        btn = new JButton("del");
        btn.addActionListener(new ActionListener()
        {   //delete selected wildcard(s)
            public void actionPerformed(ActionEvent e)
            {
                // Removes each selected message wildcard from msgList, then rebuilds the view
                // once.
                Object[] selected = msgWildcardsList.getSelectedValues();
                for (int j = 0; j < selected.length; j++) {
                    msgList.remove(selected[j]);
                }
                msgWildcardsList.setListData(msgList.toArray());
            }
        });
        btnPanel.add(btn);

        btn = new JButton("edit");
        btn.addActionListener(new ActionListener()
        {   //edit selected wildcard
            public void actionPerformed(ActionEvent e)
            {
                // Row index equals msgList index, so the new value takes the old one's place.
                int idx = msgWildcardsList.getSelectedIndex();
                if (idx < 0) return;
                String newValue = JOptionPane.showInputDialog(
                        settingsDialog, "Edit selected wildcard entry",
                        msgWildcardsList.getSelectedValue().toString());
                if (newValue != null) {
                    msgList.removeElementAt(idx);
                    msgList.add(idx, newValue);
                    msgWildcardsList.setListData(msgList.toArray());
                }
            }
        });
        btnPanel.add(btn);
        wildPanel.add(btnPanel, BorderLayout.SOUTH);
        wildcardsPanel.add(wildPanel);
        centerPanel.add(wildcardsPanel, BorderLayout.CENTER);

        // question and answer a blocked user has to get through
        JPanel unblockPanel = new JPanel(new BorderLayout(5, 5));
        unblockPanel.setBorder(new TitledBorder
                ("Define question and answer a blocked user is prompted for"));
        // The question field stretches across the centre, while the answer field asks for 10
        // columns and sits at the east edge.
        unblockQuestion = new JTextField(VariableStore.unblockQuestion);
        unblockAnswer = new JTextField(VariableStore.unblockAnswer, 10);
        panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel("Unblock question:"), BorderLayout.WEST);
        panel.add(unblockQuestion, BorderLayout.CENTER);
        unblockPanel.add(panel, BorderLayout.CENTER);
        panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(" Answer:"), BorderLayout.WEST);
        panel.add(unblockAnswer, BorderLayout.CENTER);
        unblockPanel.add(panel, BorderLayout.EAST);

        centerPanel.add(unblockPanel, BorderLayout.NORTH);
        blockingTab.add(centerPanel, BorderLayout.CENTER);

        // add the 3rd tab
        updateActionsBox = new JCheckBox("auto-update from server",
                VariableStore.updateActions);
        JPanel userActionsTab = new JPanel(new BorderLayout(5, 5));
        userActionsTab.add(updateActionsBox, BorderLayout.NORTH);

        actionNameField = new JTextField();
        // Fixes the name field at 70 pixels wide while keeping its natural height; the action text
        // field in the centre takes the remaining width.
        actionNameField.setPreferredSize(new Dimension(70,
                actionNameField.getPreferredSize().height));
        actionField = new JTextField();
        JButton addActionBtn = new JButton("add");
        JPanel actionPanel;
        panel = new JPanel(new BorderLayout(5, 5));
        panel.add(actionNameField, BorderLayout.WEST);
        panel.add(actionField, BorderLayout.CENTER);
        panel.add(addActionBtn, BorderLayout.EAST);
        actionPanel = new JPanel(new BorderLayout());
        actionPanel.add(panel, BorderLayout.NORTH);
        // Only a hint to the user; nothing in this dialog replaces %n.
        actionPanel.add(new JLabel("use %n to represent a user's nickname"),
                BorderLayout.SOUTH);

        userActionsTab.add(actionPanel, BorderLayout.SOUTH);
        panel = new JPanel(new GridLayout(0, 1));
        JButton upBtn = new JButton("up");
        upBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = actionsTable.getSelectedRow();
                // getSelectedRow returns -1 with nothing selected, and index > 0 keeps the first
                // row in place. With three rows and row 2 selected, the element moves to index 1.
                if (index > 0 && index < userActionsList.size()) {
                    Object o = userActionsList.get(index);
                    userActionsList.remove(index);
                    userActionsList.add(index - 1, o);
                    actionsTableModel.dataChanged();
                }
            }
        });
        JButton downBtn = new JButton("down");
        downBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = actionsTable.getSelectedRow();
                // index < size - 1 keeps the last row in place: with four rows, row 3 cannot move
                // down and row 1 moves to index 2.
                if (index >= 0 && index < userActionsList.size() - 1) {
                    Object o = userActionsList.get(index);
                    userActionsList.remove(index);
                    userActionsList.add(index + 1, o);
                    actionsTableModel.dataChanged();
                }
            }
        });
        JButton delBtn = new JButton("del");
        delBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = actionsTable.getSelectedRow();
                // Removes the selected action from the working list only; the stored list changes
                // on save.
                if (index >= 0 && index < userActionsList.size()) {
                    userActionsList.remove(index);
                    actionsTableModel.dataChanged();
                }
            }
        });
        JButton editBtn = new JButton("edit");
        editBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = actionsTable.getSelectedRow();
                if (index >= 0 && index < userActionsList.size()) {
                    // The selected UserAction is replaced by a new one, so the stored list keeps the
                    // old text until "save". Only its action text can be edited, not its name.
                    UserAction ua = (UserAction)userActionsList.get(index);
                    String newAction =
                            JOptionPane.showInputDialog(settingsDialog,
                                    "Change action for " + ua.getName(),
                                    ua.getAction());
                    // null means the prompt was cancelled; any other text, empty included, becomes
                    // the new action.
                    if (newAction != null) {
                        userActionsList.set(index, new UserAction(ua.getName(), newAction));
                        actionsTableModel.dataChanged();
                    }
                }
            }
        });
        panel.add(upBtn);
        panel.add(downBtn);
        panel.add(delBtn);
        panel.add(editBtn);
        actionPanel = new JPanel(new BorderLayout());
        actionPanel.add(panel, BorderLayout.NORTH);
        userActionsTab.add(actionPanel, BorderLayout.EAST);
        // Created after userActionsList was cloned in the constructor, since the model's row count
        // reads that list.
        actionsTableModel = new ActionsTableModel(this);
        actionsTable = new JTable(actionsTableModel);
        // Asks for a narrow name column so most of the width goes to the action text.
        actionsTable.getColumnModel().getColumn(0).setPreferredWidth(30);
        actionsTable.setDragEnabled(false);
        // Single selection matches the up, down, del and edit handlers, which act only on
        // getSelectedRow.
        actionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userActionsTab.add(new JScrollPane(actionsTable,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        addActionBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Both the name and the action must be non-blank after trimming; they are stored
                // trimmed, the fields are cleared and focus returns to the name field for the next
                // entry.
                if (actionNameField.getText().trim().length() > 0 &&
                        actionField.getText().trim().length() > 0) {
                    UserAction ua = new UserAction(actionNameField.getText()
                            .trim(), actionField.getText().trim());
                    userActionsList.add(ua);
                    actionNameField.setText("");
                    actionField.setText("");
                    actionNameField.requestFocus();
                    actionsTableModel.dataChanged();
                }
            }
        });
        userActionsTab.setBorder(new TitledBorder("setup user actions"));
        JPanel highlightsTab = new JPanel(new BorderLayout(5, 5));

        highlightsWildcardList = new JList(highlightsList.toArray());
        // Single selection matches the del handler, which removes only getSelectedValue.
        highlightsWildcardList.setSelectionMode(ListSelectionModel
                .SINGLE_SELECTION);
        highlightsTab.add(new JScrollPane(highlightsWildcardList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        btn = new JButton("add");
        btn.addActionListener(new ActionListener()
        {   //add wildcard
            public void actionPerformed(ActionEvent e)
            {
                String newWildcard = JOptionPane.showInputDialog(
                        settingsDialog, "enter wildcard to add",
                        "add new wildcard for highlights",
                        JOptionPane.QUESTION_MESSAGE);
                // Strips one leading and one trailing asterisk: "*Hello*" becomes "hello", "**a"
                // becomes "*a", and "*" becomes an empty string because nothing is left to end
                // with an asterisk.
                if (newWildcard != null) {
                    if (newWildcard.startsWith("*")) {
                        newWildcard = newWildcard.substring(1);
                    }
                    if (newWildcard.endsWith("*")) {
                        newWildcard = newWildcard.substring(0, newWildcard.length() - 1);
                    }
                    // Stored lower-cased with no duplicate check and appended at the end, so new
                    // entries fall outside the sorted order the list had when the dialog opened.
                    highlightsList.add(newWildcard.toLowerCase());
                    highlightsWildcardList.setListData(highlightsList.toArray());
                }
            }
        });
        btnPanel.add(btn);

        btn = new JButton("del");
        btn.addActionListener(new ActionListener()
        {   //delete selected wildcard
            public void actionPerformed(ActionEvent e)
            {
                // getSelectedValue is null when nothing is selected; remove(Object) then drops the
                // first string equal to the selection.
                String selected = (String)highlightsWildcardList.getSelectedValue();
                if (selected != null) {
                    highlightsList.remove(selected);
                    highlightsWildcardList.setListData(highlightsList.toArray());
                }
            }
        });
        btnPanel.add(btn);
        btnPanel.add(btn);
        highlightsTab.add(btnPanel, BorderLayout.SOUTH);

        highlightsTab.setBorder(new TitledBorder("setup highlights"));
        // Keeps the highlights column 200 pixels wide at the west of the tab, taking the height
        // from its current preferred size.
        highlightsTab.setPreferredSize(new Dimension(200, highlightsTab
                .getPreferredSize().height));

        JPanel actionHighlightsPanel = new JPanel(new BorderLayout(5, 5));
        actionHighlightsPanel.add(highlightsTab, BorderLayout.WEST);
        actionHighlightsPanel.add(userActionsTab, BorderLayout.CENTER);

        JPanel pathsPanel = new JPanel(new GridLayout(0, 1));
        JPanel pathPanel = new JPanel(new BorderLayout());
        pathPanel.setBorder(new TitledBorder("WAV file for new private"));
        // A missing property shows as an empty field, and save turns an empty field back into
        // removing the key.
        newPrivateField = new JTextField(VariableStore.properties
                .getProperty("newPrivateSound") == null ? "" :
                VariableStore.properties.getProperty("newPrivateSound"));
        pathPanel.add(newPrivateField, BorderLayout.CENTER);
        JButton pathBtn = new JButton("browse...");
        pathBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // receivedPathField is assigned further down in this method, but this code runs
                // only on click, after initComponents has finished, so the field is set; the
                // chooser opens in the directory it names.
                JFileChooser fileChooser = new JFileChooser
                        (receivedPathField.getText());
                fileChooser.setMultiSelectionEnabled(false);
                if (fileChooser.showOpenDialog(settingsDialog) == JFileChooser
                        .APPROVE_OPTION) {
                    newPrivateField.setText(fileChooser.getSelectedFile()
                            .getAbsolutePath());
                }
            }
        });
        pathPanel.add(pathBtn, BorderLayout.EAST);
        pathsPanel.add(pathPanel);

        pathPanel = new JPanel(new BorderLayout());
        pathPanel.setBorder(new TitledBorder("WAV file for new message"));
        newMessageField = new JTextField(VariableStore.properties
                .getProperty("newMessageSound") == null ? "" :
                VariableStore.properties.getProperty("newMessageSound"));
        pathPanel.add(newMessageField, BorderLayout.CENTER);
        pathBtn = new JButton("browse...");
        pathBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Starts from the received-files directory as well and writes the chosen file's
                // absolute path into the new message field.
                JFileChooser fileChooser = new JFileChooser
                        (receivedPathField.getText());
                fileChooser.setMultiSelectionEnabled(false);
                if (fileChooser.showOpenDialog(settingsDialog) == JFileChooser
                        .APPROVE_OPTION) {
                    newMessageField.setText(fileChooser.getSelectedFile()
                            .getAbsolutePath());
                }
            }
        });
        pathPanel.add(pathBtn, BorderLayout.EAST);
        pathsPanel.add(pathPanel);

        // directory for received files
        pathPanel = new JPanel(new BorderLayout());
        pathPanel.setBorder(new TitledBorder("store received files in"));
        receivedPathField = new JTextField(VariableStore
                .receivedFilesDirectory);
        pathPanel.add(receivedPathField, BorderLayout.CENTER);
        pathBtn = new JButton("browse...");
        pathBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser fileChooser = new JFileChooser
                        (receivedPathField.getText());
                fileChooser.setMultiSelectionEnabled(false);
                // The received-files location must be a directory, so only directories can be
                // picked.
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (fileChooser.showOpenDialog(settingsDialog) == JFileChooser
                        .APPROVE_OPTION) {
                    receivedPathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        pathPanel.add(pathBtn, BorderLayout.EAST);
        pathsPanel.add(pathPanel);
        fileTab.add(pathsPanel, BorderLayout.NORTH);

        // Tab order as shown to the user: general, blocking, actions and highlights, file
        // locations.
        tabbedPane.add("general", generalTab);
        tabbedPane.add("blocking", blockingTab);
        tabbedPane.add("actions/highlights", actionHighlightsPanel);
        tabbedPane.add("file locations", fileTab);
        JPanel southPanel = new JPanel(new BorderLayout(5, 5));
        btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        btn = new JButton("save");
        // save and cancel have no explicit command, so the action command is the button text,
        // which actionPerformed compares.
        btn.addActionListener(this);
        btnPanel.add(btn);
        btn = new JButton("cancel");
        btn.addActionListener(this);
        btnPanel.add(btn);
        southPanel.add(btnPanel, BorderLayout.CENTER);
        panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        btn = new JButton("browser settings");
        // The explicit command "browser" is what actionPerformed matches, not the button's label.
        btn.setActionCommand("browser");
        btn.addActionListener(this);
        panel.add(btn);
        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Rebuilds font, background and foreground of all eight previews from the family box,
     * fontSize, the style flags and the colour fields. Underline is not part of the Font and is
     * painted by each label. A new Font object is set each time, so JComponent.setFont revalidates
     * and repaints every label.
     */
    private void
    updatePreviews()
    {
        // Style is Font.BOLD = 1 plus Font.ITALIC = 2: bold and italic gives 3, italic alone 2,
        // bold alone 1, neither Font.PLAIN = 0. A family name AWT does not know gives a substitute
        // face rather than an error.
        Font font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontDefaultItalic && fontDefaultBold ? Font.BOLD + Font.ITALIC :
                        fontDefaultItalic ? Font.ITALIC :
                                fontDefaultBold ? Font.BOLD : Font.PLAIN, fontSize);

        prevDefault.setFont(font);
        // Every preview uses the background colour held by the background button, not a per-type
        // colour.
        prevDefault.setBackground(defaultBackgroundColor.getBackground());
        prevDefault.setForeground(defaultColor);

        // Same pattern for each remaining type; they share family, size and background and differ
        // only in style and text colour.
        font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontUserItalic && fontUserBold ? Font.BOLD + Font.ITALIC :
                        fontUserItalic ? Font.ITALIC :
                                fontUserBold ? Font.BOLD : Font.PLAIN, fontSize);
        prevUser.setFont(font);
        prevUser.setBackground(defaultBackgroundColor.getBackground());
        prevUser.setForeground(userColor);

        font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontActionItalic && fontActionBold ? Font.BOLD + Font.ITALIC :
                        fontActionItalic ? Font.ITALIC :
                                fontActionBold ? Font.BOLD : Font.PLAIN, fontSize);
        prevAction.setFont(font);
        prevAction.setBackground(defaultBackgroundColor.getBackground());
        prevAction.setForeground(actionColor);

        font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontNoticeItalic && fontNoticeBold ? Font.BOLD + Font.ITALIC :
                        fontNoticeItalic ? Font.ITALIC :
                                fontNoticeBold ? Font.BOLD : Font.PLAIN, fontSize);
        prevNotice.setFont(font);
        prevNotice.setBackground(defaultBackgroundColor.getBackground());
        prevNotice.setForeground(noticeColor);

        font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontJoinItalic && fontJoinBold ? Font.BOLD + Font.ITALIC :
                        fontJoinItalic ? Font.ITALIC :
                                fontJoinBold ? Font.BOLD : Font.PLAIN, fontSize);
        prevJoin.setFont(font);
        prevJoin.setBackground(defaultBackgroundColor.getBackground());
        prevJoin.setForeground(joinColor);

        font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontPartItalic && fontPartBold ? Font.BOLD + Font.ITALIC :
                        fontPartItalic ? Font.ITALIC :
                                fontPartBold ? Font.BOLD : Font.PLAIN, fontSize);
        prevPart.setFont(font);
        prevPart.setBackground(defaultBackgroundColor.getBackground());
        prevPart.setForeground(partColor);

        font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontURLItalic && fontURLBold ? Font.BOLD + Font.ITALIC :
                        fontURLItalic ? Font.ITALIC :
                                fontURLBold ? Font.BOLD : Font.PLAIN, fontSize);
        prevUrl.setFont(font);
        prevUrl.setBackground(defaultBackgroundColor.getBackground());
        prevUrl.setForeground(urlColor);

        font = new Font((String)fontFamilyBox.getSelectedItem(),
                fontMeItalic && fontMeBold ? Font.BOLD + Font.ITALIC :
                        fontMeItalic ? Font.ITALIC :
                                fontMeBold ? Font.BOLD : Font.PLAIN, fontSize);
        prevMine.setFont(font);
        prevMine.setBackground(defaultBackgroundColor.getBackground());
        prevMine.setForeground(meColor);
    }


    /** main button click handler */
    public void
    actionPerformed(ActionEvent e)
    {
        // "save" is matched ignoring case and "browser" exactly; any other command, in practice
        // cancel, just closes the dialog, which discards the working copies.
        if (e.getActionCommand().equalsIgnoreCase("save")) {
            // Writes font family, size, per-type colours and style flags into the properties
            // first, under the same keys initFontVariables reads.
            setFontVariables();
            // Colours are stored as "r g b" text by getColorValue, the format parseColor reads
            // back when the dialog opens again.
            VariableStore.properties.setProperty("backgroundColor", getColorValue
                    (defaultBackgroundColor.getBackground()));
            VariableStore.properties.setProperty("highlightColor", getColorValue
                    (highlightColor.getBackground()));
            // Flags are stored as "true" or "false", which the constructor's equalsIgnoreCase
            // checks read back.
            VariableStore.properties.setProperty("saveLog", logBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("javaLook", javaLookBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("timestamp", timestampBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("announceBanned", blockBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("showJoin", showJoinBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("showPart", showPartBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("showBio", showBioBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("downloadProfiles", downloadProfilesBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("showThumbnails", showThumbnailsBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("printBio", printBioBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("alwaysBlockPrivates", alwaysBlockPrivatesBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("saveLogToFile", saveLogToFileBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("saveChannelLog", saveChannelLogBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("saveLogin", saveLoginBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("receivedPath", receivedPathField.getText());
            VariableStore.properties.setProperty("fontFamily", (String)fontFamilyBox.getSelectedItem());
            VariableStore.properties.setProperty("fontAntiAlias", fontAntiAliasBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("unblockQuestion", unblockQuestion.getText().trim());
            VariableStore.properties.setProperty("unblockAnswer", unblockAnswer.getText().trim());
            VariableStore.properties.setProperty("updateActions", updateActionsBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("updateBioWildcards", updateBioWildcardsBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("updateMessageWildcards", updateMessageWildcardsBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("updateNickWildcards", updateNickWildcardsBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("blockBioContainsNick", blockBioContainsNickBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("blockBioIsBlank", blockBioIsBlankBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("alwaysJoinFirst", alwaysJoinFirstBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("acceptPrivatePhotoRequests", acceptPrivatePhotoRequestsBox.isSelected() ? "true" : "false");
            VariableStore.properties.setProperty("focusFix", focusFixBox.isSelected() ? "true" : "false");

            // The static fields are set too, so code reading VariableStore directly sees the new
            // values without parsing the properties again.
            VariableStore.unblockQuestion = unblockQuestion.getText().trim();
            VariableStore.unblockAnswer = unblockAnswer.getText().trim();
            VariableStore.receivedFilesDirectory = receivedPathField.getText();
            VariableStore.announceBlocked = blockBox.isSelected();
            VariableStore.timestamp = timestampBox.isSelected();
            VariableStore.showThumbnails = showThumbnailsBox.isSelected();
            VariableStore.printBio = printBioBox.isSelected();
            VariableStore.alwaysBlockPrivates = alwaysBlockPrivatesBox.isSelected();
            VariableStore.saveLogToFile = saveLogToFileBox.isSelected();
            VariableStore.saveChannelLog = saveChannelLogBox.isSelected();
            VariableStore.javaLookAndFeel = javaLookBox.isSelected();
            VariableStore.showJoin = showJoinBox.isSelected();
            VariableStore.showPart = showPartBox.isSelected();
            VariableStore.showBio = showBioBox.isSelected();
            VariableStore.downloadProfiles = downloadProfilesBox.isSelected();
            VariableStore.updateActions = updateActionsBox.isSelected();
            VariableStore.updateBioWildcards = updateBioWildcardsBox.isSelected();
            VariableStore.updateMessageWildcards = updateMessageWildcardsBox.isSelected();
            VariableStore.updateNickWildcards = updateNickWildcardsBox.isSelected();
            VariableStore.blockBioContainsNick = blockBioContainsNickBox.isSelected();
            VariableStore.blockBioIsBlank = blockBioIsBlankBox.isSelected();
            VariableStore.alwaysJoinFirst = alwaysJoinFirstBox.isSelected();
            VariableStore.acceptPrivatePhotoRequests = acceptPrivatePhotoRequestsBox.isSelected();
            VariableStore.focusFix = focusFixBox.isSelected();
            
            // The working Vector itself becomes the stored list rather than a copy; the dialog
            // closes right after, so it is not edited further.
            VariableStore.userActions = userActionsList;

            // A blank path removes the key, so the constructor's null check shows an empty field
            // next time.
            if (newMessageField.getText().trim().length() > 0) {
                VariableStore.properties.setProperty("newMessageSound",
                        newMessageField.getText().trim());
            } else {
                VariableStore.properties.remove("newMessageSound");
            }

            if (newPrivateField.getText().trim().length() > 0) {
                VariableStore.properties.setProperty("newPrivateSound",
                        newPrivateField.getText().trim());
            } else {
                VariableStore.properties.remove("newPrivateSound");
            }

            // Highlights go into a fresh Vector, filled from the list model, which holds the same
            // order as highlightsList.
            VariableStore.highlights = new Vector();
            for (int i = 0; i < highlightsWildcardList.getModel().getSize(); i++) {
                VariableStore.highlights.add(highlightsWildcardList.getModel().getElementAt(i));
            }

            // Cleared and refilled in place, so VariableStore keeps the same Vector object; the
            // list model supplies nickList's current order.
            VariableStore.nickWildcardsUnedited.removeAllElements();
            for (int i = 0; i < nickWildcardsList.getModel().getSize(); i++) {
                VariableStore.nickWildcardsUnedited.add(nickWildcardsList.getModel().getElementAt(i));
            }

            // Same in-place refill for the bio wildcards from their list model.
            VariableStore.bioWildcardsUnedited.removeAllElements();
            for (int i = 0; i < bioWildcardsList.getModel().getSize(); i++) {
                VariableStore.bioWildcardsUnedited.add(bioWildcardsList.getModel().getElementAt(i));
            }

            // Same in-place refill for the message wildcards from their list model.
            VariableStore.msgWildcardsUnedited.removeAllElements();
            for (int i = 0; i < msgWildcardsList.getModel().getSize(); i++) {
                VariableStore.msgWildcardsUnedited.add(msgWildcardsList.getModel().getElementAt(i));
            }
            // The lists are written only after all the VariableStore fields above are filled.
            LocalDBManager.setSettings(VariableStore.properties);
            // Each list goes to LocalDBManager under its own key constant, after the properties
            // have been written.
            LocalDBManager.setList(VariableStore.msgWildcardsUnedited, LocalDBManager.WILDCARDS_MESSAGE);
            LocalDBManager.setList(VariableStore.nickWildcardsUnedited, LocalDBManager.WILDCARDS_NICK);
            LocalDBManager.setList(VariableStore.bioWildcardsUnedited, LocalDBManager.WILDCARDS_BIO);
            LocalDBManager.setList(VariableStore.highlights, LocalDBManager.HIGHLIGHTS);
            System.out.println("storing user actions to db: " +
                    GcomUtils.createActionsList().size());
            // Stores the list GcomUtils.createActionsList builds, called after userActions was
            // replaced above.
            LocalDBManager.setList(GcomUtils.createActionsList(), LocalDBManager.ACTIONS);

            // Called only after VariableStore holds the new wildcard lists and sound paths.
            GcomUtils.processUneditedWildcards();
            GcomUtils.bufferSounds();

            // Closes only after every write above, giving windowClosing listeners the saved state.
            closeWindow();
        } else if (e.getActionCommand().equals("browser")) {
            // Opens the configuration dialog of the Ostermiller Browser utility with a new Frame
            // as its parent rather than this dialog.
            Browser.dialogConfiguration(new Frame());
        } else {
            closeWindow();
        }
    }

    private void
    initFontVariables()
    {
        // The fontSize property must hold a whole number; parseInt throws otherwise and the
        // constructor does not complete.
        fontSize = Integer.parseInt(VariableStore.properties.getProperty(
                "fontSize"));
        // Colours fall back to black and flags to false when their property is missing, so only
        // fontSize has to be present.
        defaultColor = parseColor(VariableStore.properties.getProperty(
                "fontDefaultColor"));
        fontDefaultBold = parseBoolean(VariableStore.properties.getProperty(
                "fontDefaultBold"));
        fontDefaultUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontDefaultUnderline"));
        fontDefaultItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontDefaultItalic"));

        userColor = parseColor(VariableStore.properties.getProperty(
                "fontUserColor"));
        fontUserBold = parseBoolean(VariableStore.properties.getProperty(
                "fontUserBold"));
        fontUserUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontUserUnderline"));
        fontUserItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontUserItalic"));

        actionColor = parseColor(VariableStore.properties.getProperty(
                "fontActionColor"));
        fontActionBold = parseBoolean(VariableStore.properties.getProperty(
                "fontActionBold"));
        fontActionUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontActionUnderline"));
        fontActionItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontActionItalic"));

        noticeColor = parseColor(VariableStore.properties.getProperty(
                "fontNoticeColor"));
        fontNoticeBold = parseBoolean(VariableStore.properties.getProperty(
                "fontNoticeBold"));
        fontNoticeUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontNoticeUnderline"));
        fontNoticeItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontNoticeItalic"));

        joinColor = parseColor(VariableStore.properties.getProperty(
                "fontJoinColor"));
        fontJoinBold = parseBoolean(VariableStore.properties.getProperty(
                "fontJoinBold"));
        fontJoinUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontJoinUnderline"));
        fontJoinItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontJoinItalic"));

        urlColor = parseColor(VariableStore.properties.getProperty(
                "fontURLColor"));
        fontURLBold = parseBoolean(VariableStore.properties.getProperty(
                "fontURLBold"));
        fontURLUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontURLUnderline"));
        fontURLItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontURLItalic"));

        partColor = parseColor(VariableStore.properties.getProperty(
                "fontPartColor"));
        fontPartBold = parseBoolean(VariableStore.properties.getProperty(
                "fontPartBold"));
        fontPartUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontPartUnderline"));
        fontPartItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontPartItalic"));

        meColor = parseColor(VariableStore.properties.getProperty(
                "fontMeColor"));
        fontMeBold = parseBoolean(VariableStore.properties.getProperty(
                "fontMeBold"));
        fontMeUnderline = parseBoolean(VariableStore.properties.getProperty(
                "fontMeUnderline"));
        fontMeItalic = parseBoolean(VariableStore.properties.getProperty(
                "fontMeItalic"));
    }

    private void
    setFontVariables()
    {
        // Writes under the same key names initFontVariables reads, so saving and reopening
        // restores these values.
        VariableStore.properties.setProperty("fontFamily", (String)fontFamilyBox.getSelectedItem());
        VariableStore.properties.setProperty("fontSize", Integer.toString(fontSize));

        // getColorValue needs a non-null colour; every colour field starts from parseColor and is
        // only replaced by a non-null chooser result.
        VariableStore.properties.setProperty("fontDefaultColor", getColorValue(defaultColor));
        VariableStore.properties.setProperty("fontDefaultBold", getBooleanValue(fontDefaultBold));
        VariableStore.properties.setProperty("fontDefaultUnderline", getBooleanValue(fontDefaultUnderline));
        VariableStore.properties.setProperty("fontDefaultItalic", getBooleanValue(fontDefaultItalic));

        VariableStore.properties.setProperty("fontUserColor", getColorValue(userColor));
        VariableStore.properties.setProperty("fontUserBold", getBooleanValue(fontUserBold));
        VariableStore.properties.setProperty("fontUserUnderline", getBooleanValue(fontUserUnderline));
        VariableStore.properties.setProperty("fontUserItalic", getBooleanValue(fontUserItalic));

        VariableStore.properties.setProperty("fontActionColor", getColorValue(actionColor));
        VariableStore.properties.setProperty("fontActionBold", getBooleanValue(fontActionBold));
        VariableStore.properties.setProperty("fontActionUnderline", getBooleanValue(fontActionUnderline));
        VariableStore.properties.setProperty("fontActionItalic", getBooleanValue(fontActionItalic));

        VariableStore.properties.setProperty("fontNoticeColor", getColorValue(noticeColor));
        VariableStore.properties.setProperty("fontNoticeBold", getBooleanValue(fontNoticeBold));
        VariableStore.properties.setProperty("fontNoticeUnderline", getBooleanValue(fontNoticeUnderline));
        VariableStore.properties.setProperty("fontNoticeItalic", getBooleanValue(fontNoticeItalic));

        VariableStore.properties.setProperty("fontJoinColor", getColorValue(joinColor));
        VariableStore.properties.setProperty("fontJoinBold", getBooleanValue(fontJoinBold));
        VariableStore.properties.setProperty("fontJoinUnderline", getBooleanValue(fontJoinUnderline));
        VariableStore.properties.setProperty("fontJoinItalic", getBooleanValue(fontJoinItalic));

        VariableStore.properties.setProperty("fontURLColor", getColorValue(urlColor));
        VariableStore.properties.setProperty("fontURLBold", getBooleanValue(fontURLBold));
        VariableStore.properties.setProperty("fontURLUnderline", getBooleanValue(fontURLUnderline));
        VariableStore.properties.setProperty("fontURLItalic", getBooleanValue(fontURLItalic));

        VariableStore.properties.setProperty("fontPartColor", getColorValue(partColor));
        VariableStore.properties.setProperty("fontPartBold", getBooleanValue(fontPartBold));
        VariableStore.properties.setProperty("fontPartUnderline", getBooleanValue(fontPartUnderline));
        VariableStore.properties.setProperty("fontPartItalic", getBooleanValue(fontPartItalic));

        VariableStore.properties.setProperty("fontMeColor", getColorValue(meColor));
        VariableStore.properties.setProperty("fontMeBold", getBooleanValue(fontMeBold));
        VariableStore.properties.setProperty("fontMeUnderline", getBooleanValue(fontMeUnderline));
        VariableStore.properties.setProperty("fontMeItalic", getBooleanValue(fontMeItalic));
    }

    /**
     * Produces the "true" or "false" text that parseBoolean and the constructor's checks read
     * back.
     */
    private String getBooleanValue(boolean b)
    {
        return b ? "true" : "false";
    }

    /**
     * Stores only red, green and blue separated by spaces, so alpha is dropped: Color(255, 128, 0)
     * becomes "255 128 0".
     */
    private String getColorValue(Color c)
    {
        return c.getRed() + " " + c.getGreen() + " " + c.getBlue();
    }

    /**
     * null gives false; "TRUE" gives true; any other text such as "yes" gives false.
     */
    private boolean parseBoolean(String s)
    {
        if (s == null) return false;
        return s.equalsIgnoreCase("true");
    }

    /**
     * Reads three whitespace-separated integers: "255 128 0" gives Color(255, 128, 0). A null
     * string, fewer than three tokens, non-numbers or a component outside 0 to 255 throws and ends
     * in black; tokens after the third are ignored.
     */
    private Color parseColor(String c)
    {
        try {
            StringTokenizer tokenizer = new StringTokenizer(c);
            int r = Integer.parseInt(tokenizer.nextToken());
            int g = Integer.parseInt(tokenizer.nextToken());
            int b = Integer.parseInt(tokenizer.nextToken());
            return new Color(r, g, b);
        } catch (Exception ex) {
        }
        return Color.black;
    }

    /**
     * Table model for the actions table that keeps no rows of its own: it reads the owner's
     * userActionsList on each call, and the nested class can reach that private field through
     * owner.
     */
    static class
            ActionsTableModel
            extends AbstractTableModel
    {
        final SettingsDialog owner;

        ActionsTableModel(SettingsDialog dialog)
        {
            owner = dialog;
        }

        public int
        getColumnCount()
        {
            // Column 0 is the action name and column 1 the action text.
            return 2;
        }

        public int
        getRowCount()
        {
            // Row count follows the working list directly, so it is current as soon as dataChanged
            // is fired.
            return owner.userActionsList.size();
        }

        public Object
        getValueAt(int rowIndex, int columnIndex)
        {
            UserAction a = (UserAction)owner.userActionsList.get(rowIndex);
            // Column 0 gives the name; any other column index gives the action text.
            return columnIndex == 0 ? a.getName() : a.getAction();
        }

        public String
        getColumnName(int column)
        {
            return column == 0 ? "name" : "action";
        }

        public void
        dataChanged()
        {
            // A structure change makes JTable rebuild its columns from the model and clear its
            // selection, so after an up or down move the row must be selected again before moving
            // it further.
            fireTableStructureChanged();
        }
    }
}

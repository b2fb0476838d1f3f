/*
 * Shows a read-only window with one user's profile, contact fields, saved chat logs, images and
 * last-seen line. The constructor builds every component, restores the saved window bounds and
 * makes the window visible. Both ways of closing (the window's close button and the Close button)
 * save the bounds under the same "userDetails" key and then dispose. Picking an entry in the log
 * list loads that conversation into the text area. Edit opens a UserEditor for the same user, and
 * userChanged re-reads the held user to refresh the shown values.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Registers this one instance as listener for the buttons and the log list, so each handler below
 * serves all sources of its event type.
 */
public class UserDetails extends JFrame implements ActionListener,UserChangedListener,ListSelectionListener {

    /**
     * The user being shown; userChanged reads it again and it is handed to the editor.
     */
    private User user;
    /**
     * Value labels for the two profile grids; a null user value is shown as an empty string.
     */
    private JLabel name,location,ethnicity,height,weight,size,occupation,phone,
                   email,icq,msn,aol,yahoo,age,role;
    /**
     * Wrapped, non-editable areas: interests and comment hold user text, and log holds the
     * selected chat log's conversation.
     */
    private JTextArea interests,comment,log;
    private GcomFramework gcom;
    private JList logList;
    private ImagePanel imagePanel;
    private JLabel infoLabel,bioLabel;
    private ImageLabel iconLabel;


    /**
     * Constructing the window also shows it, because setVisible(true) is the last step; callers do
     * not need to show it.
     */
    public UserDetails(User user,GcomFramework gcom) {
        super("Details for "+user.getNick()+" ("+user.getID()+")");
        this.setIconImage(new ImageIcon(this.getClass().
                                        getResource("/icons/info.gif")).getImage());
        this.user = user;
        this.gcom = gcom;
        initComponents();
        // Bounds are applied after the components exist and are read under the same key that both
        // close paths store to.
        setBounds(GcomUtils.requestBounds("userDetails"));
        this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    GcomUtils.storeBounds("userDetails",getBounds());
                    dispose();
                }
            });
        setVisible(true);
    }

    private void initComponents() {

        // Leaves closing entirely to the windowClosing handler, so the bounds are always saved
        // before dispose.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        this.getContentPane().setLayout(new BorderLayout());

        // Two equal columns with 5-pixel gaps: lpanel goes on the left and rpanel on the right.
        JPanel mainPanel = new JPanel(new GridLayout(1,2,5,5));
        JSplitPane centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        mainPanel.setPreferredSize(new Dimension(400,300));

        JPanel occupationPanel;
        JPanel storyPanel;

        occupationPanel = new JPanel(new BorderLayout(5,5));
        storyPanel = new JPanel(new BorderLayout(5,5));

        // Zero rows and one column make GridLayout add one row per component. The nth label
        // therefore lines up with the nth value added to fieldPanel, so both add orders must stay
        // the same.
        JPanel labelPanel = new JPanel(new GridLayout(0,1,2,2));
        JPanel fieldPanel = new JPanel(new GridLayout(0,1,2,2));

        labelPanel.add(new JLabel("Name"));
        labelPanel.add(new JLabel("Location"));
        labelPanel.add(new JLabel("Ethnicity"));
        labelPanel.add(new JLabel("Age"));
        labelPanel.add(new JLabel("Height"));
        labelPanel.add(new JLabel("Weight"));
        labelPanel.add(new JLabel("Size"));
        labelPanel.add(new JLabel("Role"));
        labelPanel.add(new JLabel("Occupation"));

        occupationPanel.add(labelPanel,BorderLayout.WEST);

        name = new JLabel(user.getName()==null?"":user.getName());
        location = new JLabel(user.getLocation()==null?"":user.getLocation());
        ethnicity = new JLabel(user.getEthnicity()==null?"":user.getEthnicity());
        // Age is shown only when it is positive; zero or a negative value leaves it blank.
        age = new JLabel(user.getAge()>0?Integer.toString(user.getAge()):"");
        height = new JLabel(user.getHeight()==null?"":user.getHeight());
        weight = new JLabel(user.getWeight()==null?"":user.getWeight());
        size = new JLabel(user.getSize()==null?"":user.getSize());
        occupation = new JLabel(user.getOccupation()==null?"":user.getOccupation());
        // getRole() indexes LocalDBManager.roles, so it must lie within that array or construction
        // throws ArrayIndexOutOfBoundsException.
        role = new JLabel(LocalDBManager.roles[user.getRole()]);

        fieldPanel.add(name);
        fieldPanel.add(location);
        fieldPanel.add(ethnicity);
        fieldPanel.add(age);
        fieldPanel.add(height);
        fieldPanel.add(weight);
        fieldPanel.add(size);
        fieldPanel.add(role);
        fieldPanel.add(occupation);

        occupationPanel.add(fieldPanel,BorderLayout.CENTER);


        // New grids for the contact column; the previous ones stay inside occupationPanel.
        labelPanel = new JPanel(new GridLayout(0,1,2,2));
        fieldPanel = new JPanel(new GridLayout(0,1,2,2));

        labelPanel.add(new JLabel("Phone"));
        labelPanel.add(new JLabel("Email"));
        labelPanel.add(new JLabel("MSN"));
        labelPanel.add(new JLabel("ICQ"));
        labelPanel.add(new JLabel("AOL"));
        labelPanel.add(new JLabel("Yahoo"));

        storyPanel.add(labelPanel,BorderLayout.WEST);

        phone = new JLabel(user.getPhone()==null?"":user.getPhone());
        email = new JLabel(user.getEmail()==null?"":user.getEmail());
        msn = new JLabel(user.getMsn()==null?"":user.getMsn());
        icq = new JLabel(user.getIcq()==null?"":user.getIcq());
        aol = new JLabel(user.getAol()==null?"":user.getAol());
        yahoo = new JLabel(user.getYahoo()==null?"":user.getYahoo());

        fieldPanel.add(phone);
        fieldPanel.add(email);
        fieldPanel.add(msn);
        fieldPanel.add(icq);
        fieldPanel.add(aol);
        fieldPanel.add(yahoo);

        storyPanel.add(fieldPanel,BorderLayout.CENTER);

        interests = new JTextArea(user.getInterests()==null?"":user.getInterests());
        comment = new JTextArea(user.getComment()==null?"":user.getComment());

        interests.setWrapStyleWord(true);
        interests.setLineWrap(true);
        interests.setEditable(false);

        comment.setWrapStyleWord(true);
        comment.setLineWrap(true);
        comment.setEditable(false);

        // Left column: the profile grid on top, with the interests area filling the height below
        // it.
        JPanel lpanel = new JPanel(new BorderLayout());
        lpanel.add(occupationPanel,BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(interests);
        scroll.setBorder(new TitledBorder("Interests"));
        lpanel.add(scroll,BorderLayout.CENTER);

        JPanel rpanel = new JPanel(new BorderLayout());
        rpanel.add(storyPanel,BorderLayout.NORTH);
        scroll = new JScrollPane(comment);
        scroll.setBorder(new TitledBorder("Comment"));
        rpanel.add(scroll,BorderLayout.CENTER);

        // Logs are loaded once for this user ID; the list items are passed to valueChanged as
        // ChatLog objects.
        logList = new JList(LocalDBManager.getLogs(user.getID()));
        logList.addListSelectionListener(this);
        scroll = new JScrollPane(logList);
        scroll.setPreferredSize(new Dimension(100,100));
        scroll.setBorder(new TitledBorder("Logs available"));
        rpanel.add(scroll,BorderLayout.SOUTH);

        mainPanel.add(lpanel);
        mainPanel.add(rpanel);

        // The two profile columns sit on top, and the conversation area takes the remaining
        // height.
        JPanel westPanel = new JPanel(new BorderLayout(5,5));
        westPanel.add(mainPanel,BorderLayout.NORTH);

        log = new JTextArea();
        log.setWrapStyleWord(true);
        log.setLineWrap(true);
        log.setEditable(false);

        scroll = new JScrollPane(log);
        scroll.setBorder(new TitledBorder("Conversation"));
        westPanel.add(scroll,BorderLayout.CENTER);

        this.imagePanel = new ImagePanel();
        // Images are located by the nick after IOManager.makeLegalFileName converts it, not by the
        // user ID.
        imagePanel.loadImages(IOManager.makeLegalFileName(user.getNick()));

        // The split pane puts the text content on the left and the images on the right.
        centerPane.setLeftComponent(westPanel);
        centerPane.setRightComponent(imagePanel);

        this.getContentPane().add(centerPane,BorderLayout.CENTER);

        // now for the buttons
        JPanel southPanel = new JPanel(new BorderLayout());
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));

        // actionPerformed routes on these action commands, not on the button labels.
        JButton btn = new JButton("Edit");
        btn.setActionCommand("edit");
        btn.addActionListener(this);
        btnPanel.add(btn);

        btn = new JButton("Close");
        btn.setActionCommand("close");
        btn.addActionListener(this);
        btnPanel.add(btn);

        iconLabel = new ImageLabel();
        iconLabel.setPreferredSize(new Dimension(70,70));
        iconLabel.setImage(user.getIcon());
        // With no channel the text ends in " in " with nothing after it, e.g. "bob last seen
        // <time> in ".
        infoLabel = new JLabel(user.getNick()+" last seen "+ user.getFormattedLastSeen()+
                               " in "+ (user.getChannel()!=null?user.getChannel().getName()+
                                        " - "+user.getChannel().getFullName():""));
        bioLabel = new JLabel(user.getRawBio()==null?"":user.getRawBio());

        JPanel southCenterPanel = new JPanel(new BorderLayout());
        southCenterPanel.add(btnPanel,BorderLayout.CENTER);
        southCenterPanel.add(bioLabel,BorderLayout.SOUTH);
        southPanel.add(southCenterPanel,BorderLayout.CENTER);
        // Icon on the left, buttons in the middle with the bio below them, and the last-seen line
        // along the bottom.
        southPanel.add(iconLabel,BorderLayout.WEST);
        southPanel.add(infoLabel,BorderLayout.SOUTH);

        this.getContentPane().add(southPanel,BorderLayout.SOUTH);
    }

    /**
     * Acts only on the final event of a selection change. If the selection is cleared,
     * getSelectedValue gives null and the conversation text stays as it was.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            ChatLog l = (ChatLog)logList.getSelectedValue();
            if (l != null) {
                log.setText(l.getConversation());
            }
        }
    }

    /**
     * Refreshes the icon, last-seen line, field labels and text areas from the held user field, so
     * that object must already hold the new data when this runs.
     */
    public void userChanged(User u) {

        iconLabel.setImage(user.getIcon());
        infoLabel.setText(user.getNick()+" last seen "+
                          user.getFormattedLastSeen()+
                          " in "+ (user.getChannel()!=null?
                                   user.getChannel().getName()+
                                   " - "+user.getChannel().getFullName():""));

        name.setText(user.getName()==null?"":user.getName());
        location.setText(user.getLocation()==null?"":user.getLocation());
        ethnicity.setText(user.getEthnicity()==null?"":user.getEthnicity());
        // Age is derived here as the current year minus yearBorn and stays blank unless yearBorn
        // is after 1900; a yearBorn of 1900 or 0 shows nothing.
        age.setText(user.getYearBorn()>1900?Integer.toString(Calendar.getInstance().get(Calendar.YEAR)-user.getYearBorn()):"");
        height.setText(user.getHeight()==null?"":user.getHeight());
        weight.setText(user.getWeight()==null?"":user.getWeight());
        size.setText(user.getSize()==null?"":user.getSize());
        occupation.setText(user.getOccupation()==null?"":user.getOccupation());
        // Same index rule as at construction: an out-of-range role throws.
        role.setText(LocalDBManager.roles[user.getRole()]);
        phone.setText(user.getPhone()==null?"":user.getPhone());
        email.setText(user.getEmail()==null?"":user.getEmail());
        msn.setText(user.getMsn()==null?"":user.getMsn());
        icq.setText(user.getIcq()==null?"":user.getIcq());
        aol.setText(user.getAol()==null?"":user.getAol());
        yahoo.setText(user.getYahoo()==null?"":user.getYahoo());

        interests.setText(user.getInterests()==null?"":user.getInterests());
        comment.setText(user.getComment()==null?"":user.getComment());
    }

    /**
     * Any command other than "edit" closes the window the same way the window's close button does,
     * saving the bounds first.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("edit")) {
            // Opens an editor for the same user and framework objects and passes this window
            // along.
            new UserEditor(user,gcom,this);
        } else {
            GcomUtils.storeBounds("userDetails",getBounds());
            dispose();
        }
    }

}

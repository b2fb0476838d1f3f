package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * class to receive the input of login name and bio used to login to gay.com-
 * chat
 */
public class LoginDialog extends JDialog implements ActionListener
{
    /**
     * list for selecting the login name
     */
    private JList loginList;

    /**
     * list for selecting bio
     */
    private JList bioList;

    /**
     * text field containing the bio line
     */
    private JTextField bioLine;

    /**
     * string containing the user input of bio or null
     */
    private String bio = null;

    /**
     * selected account
     */
    private Account account = null;

    /**
     * boolean flag inicating that only the bio line is selectable
     */
    private boolean bioOnly;

    /**
     * constructor
     * 
     * @param parent
     *            parent component for framing
     */
    public LoginDialog(final Frame parent)
    {
        this(parent, false);
    }

    /**
     * constructor
     * 
     * @param parent
     *            parent component for framing
     * @param bioOnly
     *            boolean flag inicating if only the bio line can be changed
     */
    public LoginDialog(final Frame parent, final boolean bioOnly)
    {
        // The dialog is modal, so setVisible(true) at the end of this constructor blocks until the
        // user presses a button; callers read getAccount() and getBio() only after construction
        // returns.
        super(parent, bioOnly ? "Select new bio" : "Select account and bio",
                true);
        this.bioOnly = bioOnly;
        getContentPane().setLayout(new BorderLayout(5, 5));
        JPanel listPanel = new JPanel(new BorderLayout());
        // Both lists hold a snapshot of the stored values taken at construction; later changes to
        // VariableStore are not reflected while the dialog is open.
        loginList = new JList(VariableStore.accounts.values().toArray());
        bioList = new JList(VariableStore.bios.values().toArray());
        bioList.setCellRenderer(new MultiLineCellRenderer());
        bioLine = new JTextField();
        if (VariableStore.bioLine != null)
        {
            bioLine.setText(VariableStore.bioLine);
        }
        bioList.setFont(new Font("SansSerif", Font.PLAIN, 12));
        loginList.setFont(new Font("SansSerif", Font.PLAIN, 12));
        bioList.setFixedCellHeight(50);
        bioList.addListSelectionListener(new ListSelectionListener()
        {
            // Selecting a bio copies its text into the editable line, so the line is what gets
            // returned and the user may still edit it.
            public void valueChanged(final ListSelectionEvent e)
            {
                // Assumes a selection exists; an event fired when the selection is cleared would
                // give a null value here.
                bioLine.setText(bioList.getSelectedValue().toString());
            }
        });

        JScrollPane scroll;
        // In bio-only mode the login list is never added, so account stays null.
        if (!bioOnly)
        {
            scroll = new JScrollPane(loginList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(new TitledBorder("select login name"));
            scroll.setPreferredSize(new Dimension(50, 100));
            listPanel.add(scroll, BorderLayout.NORTH);
        }
        JPanel bioPanel = new JPanel(new BorderLayout(5, 5));
        scroll = new JScrollPane(bioList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        bioPanel.setBorder(new TitledBorder("select bio or enter one below"));
        bioPanel.add(scroll, BorderLayout.CENTER);
        bioPanel.add(bioLine, BorderLayout.SOUTH);
        listPanel.add(bioPanel, BorderLayout.CENTER);

        getContentPane().add(listPanel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 2));
        JPanel buttonFlow = new JPanel(new FlowLayout());
        JButton btn = new JButton(bioOnly ? "change bio" : "login");
        btn.setActionCommand("login");
        btn.addActionListener(this);
        buttonFlow.add(btn);
        buttons.add(buttonFlow);
        btn = new JButton("cancel");
        btn.setActionCommand("cancel");
        btn.addActionListener(this);
        // Both buttons go into the same flow panel, which is added to the grid twice; a component
        // can have only one parent, so the grid ends up holding that panel once.
        buttonFlow.add(btn);
        buttons.add(buttonFlow);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Centres a 500 by 400 dialog on the parent, e.g. a parent at x 100 with width 800 gives x
        // 100 + 400 - 250 = 250.
        setBounds(parent.getLocation().x + (parent.getWidth() / 2) - 250,
                parent.getLocation().y + (parent.getHeight() / 2) - 200, 500,
                400);
        setVisible(true);
    }

    /**
     * returns the selected account
     * 
     * @return account object
     */
    public Account getAccount()
    {
        return account;
    }

    /**
     * returns the entered or seleced bio line
     * 
     * @return bio line or null
     */
    public String getBio()
    {
        return bio;
    }

    /**
     * method required to implement the action listener interface
     * 
     * @param e
     *            event object containing the action command
     */
    public void actionPerformed(final ActionEvent e)
    {
        // Cancel and the window close leave account and bio at null, which is how callers tell the
        // dialog was dismissed.
        if (e.getActionCommand().equals("login"))
        {

            if (!bioOnly)
            {
                // Null when the user pressed login without selecting a login name.
                account = (Account) loginList.getSelectedValue();
            }
            bio = bioLine.getText().trim();
        }
        setVisible(false);
    }
}

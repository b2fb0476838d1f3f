/*
 * Modal dialog that asks for a free-text comment, an append-conversation choice and, when a
 * reasons list is given, a reason. The constructor shows the dialog and, being modal, returns only
 * after OK has accepted the input. Callers therefore read getComment, appendConversation and
 * getReasonID right after construction.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CommentDialog extends JDialog implements ActionListener
{
	/**
	 * Stays null until OK is pressed with valid input; it then holds the untrimmed text.
	 */
	private String comment;
  private JTextArea text;
  private JCheckBox appendBox;
  private JComboBox reasonsBox;

	public CommentDialog(Frame owner, String title, ArrayList reasons)
	{
		super(owner, title, true);
		getContentPane().setLayout(new BorderLayout(5,5));

		text = new JTextArea();
		text.setWrapStyleWord(true);
		text.setLineWrap(true);
		JScrollPane scroll = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		getContentPane().add(scroll, BorderLayout.CENTER);

		JPanel btnPanel = new JPanel();
		JButton btn = new JButton("OK");
		btn.addActionListener(this);
		btnPanel.add(btn);

    appendBox = new JCheckBox("append conversation to report");
    appendBox.setSelected(false);
    JPanel northPanel = new JPanel(new GridLayout(0, 1));
    northPanel.add(appendBox);
    if (reasons != null) {
      // Items must be KeyValue objects with Integer keys, because getReasonID casts the selected
      // item that way.
      reasonsBox = new JComboBox(reasons.toArray());
      // we add a dummy item that tells the person to select something. this
      // dummy item will have an ID of -1
      reasonsBox.addItem(new KeyValue(new Integer(-1), "Select reason"));
      // The placeholder is last and preselected, so a reason has to be picked before OK is
      // accepted.
      reasonsBox.setSelectedIndex(reasonsBox.getItemCount() - 1);
    }
    else{
      reasonsBox = null;
    }
    if (reasonsBox !=null) northPanel.add(reasonsBox);

    getContentPane().add(northPanel, BorderLayout.NORTH);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);

		// The window's close button does nothing, which leaves OK as the only way to dismiss the
		// dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // Centres the 300 by 250 dialog on the owner: an owner at x 100 and 800 wide gives x = 100 +
    // 400 - 150 = 350.
    setBounds(owner.getLocation().x + owner.getWidth() / 2 - 150 ,
              owner.getLocation().y + owner.getHeight() / 2 - 125, 300, 250);
		setVisible(true);
	}

	public String getComment()
	{
		return comment;
	}

	public boolean appendConversation()
	{
		return appendBox.isSelected();
	}

  public int getReasonID()
  {
    // Returns -1 without a reasons list; the placeholder's key is also -1.
    if (reasonsBox==null) return -1;
    return ((Integer)((KeyValue)reasonsBox.getSelectedItem()).getKey()).intValue();
  }

	public void actionPerformed(ActionEvent e)
	{
    // The placeholder sits at the last index, so this rejects OK until another reason is chosen.
    if (reasonsBox!=null && reasonsBox.getSelectedIndex()==reasonsBox.getItemCount()-1) {
      JOptionPane.showMessageDialog(this, "Select a reason from the drop-down box");
      return;
    }

		// Whitespace-only text counts as empty.
		if (text.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "A comment needs to be entered!");
			return;
		}

		comment = text.getText();
		setVisible(false);
	}
}

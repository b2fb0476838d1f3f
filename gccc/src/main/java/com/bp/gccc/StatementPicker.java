/*
 * Modal dialog that lists a StatementList's statements and lets the user pick one, either with the
 * pick button or by a double click. The constructor shows the dialog and, because it is modal,
 * returns only once a button or a double click hides it. The caller then reads getStatement, which
 * holds the chosen statement text, or null after cancel.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class StatementPicker extends JDialog implements ActionListener
{
	private StatementList stmt;	
	JList list;
	/**
	 * The result read by getStatement; it stays null unless a row is picked.
	 */
	String statement = null;
	private Frame owner;
		
	public StatementPicker(Frame owner, StatementList stmt)
	{
		// The title uses the list's toString, which is its type.
		super(owner, "pick " + stmt, true);
		this.stmt = stmt;
		this.owner = owner;		
		initComponents();
	}
	
	private void initComponents()
	{
		getContentPane().setLayout(new BorderLayout());
		
		// Copies the statements into an array, so statements added to stmt later are not shown.
		list = new JList(stmt.getList().toArray());
		list.setCellRenderer(new MultiLineCellRenderer());
		list.setFixedCellHeight(50);
		// only one statement can be picked
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getContentPane().add(new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
				
		list.addMouseListener(new DoubleClickPicker(this));

		JPanel p = new JPanel(new GridLayout(1, 2));
		JPanel p2 = new JPanel(new FlowLayout());
		JButton btn = new JButton("pick");
		btn.setActionCommand("pick");
		btn.addActionListener(this);
		p2.add(btn);
		p.add(p2);
		
		btn = new JButton("cancel");
		btn.setActionCommand("cancel");
		btn.addActionListener(this);
		p2.add(btn);
		p.add(p2);
		getContentPane().add(p, BorderLayout.SOUTH);
		
		// Centres the 300x250 dialog on its owner: an owner at x 100 with width 800 gives x = 100
		// + 400 - 150 = 350.
		setBounds((owner.getLocation().x + (owner.getWidth() / 2)) - 150, 
				(owner.getLocation().y + (owner.getHeight() / 2)) - 125, 300, 250);
		
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{			
		if (e.getActionCommand().equals("pick") && list.getSelectedValue() != null) {
			// Pick with no row selected closes with no statement, as cancel does.
			statement = ((VACStatement) list.getSelectedValue()).getStatement();
		} else {
			statement = null;
		}
		// Hiding the dialog ends the modal wait in the constructor; the dialog is not disposed.
		setVisible(false);
	}
	
	public String getStatement()
	{
		return statement;
	}

	private static final class DoubleClickPicker extends MouseAdapter
	{
		private final StatementPicker picker;
		
		DoubleClickPicker(StatementPicker picker)
		{
			this.picker = picker;
		}
		
		/**
		 * A double click picks the selected row and closes the dialog, the same as the pick button;
		 * with no row selected it does nothing.
		 */
		public void mouseClicked(MouseEvent event)
		{
			if (event.getClickCount() == 2 && picker.list.getSelectedValue() != null) {
				picker.statement = ((VACStatement) picker.list.getSelectedValue()).getStatement();
				picker.setVisible(false);
			}
		}
	}
}

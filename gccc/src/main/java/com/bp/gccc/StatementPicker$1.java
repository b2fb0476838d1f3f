package com.bp.gccc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class StatementPicker$1 extends MouseAdapter {
	private final StatementPicker picker;
	
	StatementPicker$1(StatementPicker picker) {
		this.picker = picker;
	}
	
	/**
	 * A double click picks the selected row and closes the dialog, the same as the pick button;
	 * with no row selected it does nothing.
	 */
	public void mouseClicked(MouseEvent event) {
		if (event.getClickCount() == 2 && picker.list.getSelectedValue() != null) {
			picker.statement = ((VACStatement) picker.list.getSelectedValue()).getStatement();
			picker.setVisible(false);
		}					
	}
}

package com.bp.gccc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SearchDialog$3 extends MouseAdapter {
	private final SearchDialog dialog;
	
	SearchDialog$3(SearchDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Selects the row under the pointer on press. locationToIndex gives the nearest row even below
	 * the last one, and -1 when the list is empty.
	 */
	public void mousePressed(MouseEvent event) {
		dialog.userList.setSelectedIndex(dialog.userList.locationToIndex(event.getPoint()));
		Object o = dialog.userList.getSelectedValue();
		if (o != null) {										
			if ( dialog.selectedUser == null || (! dialog.selectedUser.equals(o)) ) {
				dialog.selectedUser = (User) o;
				dialog.showSelectedUserBio();
			}		
		}
	}
			
	/**
	 * On a double click, asks gcom for a private chat with the selected user. A null result is
	 * reported to the user through notifyUserInvalid.
	 */
	public void mouseClicked(MouseEvent event) {
		// double click for new PC
		if (event.getClickCount() == 2) {
			User u = (User) dialog.userList.getSelectedValue();
			if (u != null) {
				if (dialog.gcom.getPrivateChat(u, true) == null) {
					GcomUtils.notifyUserInvalid(u, dialog.thisWindow);
				}
			}
		}
	}
}

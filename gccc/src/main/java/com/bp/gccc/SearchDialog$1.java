package com.bp.gccc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class SearchDialog$1 extends WindowAdapter {
	private final SearchDialog dialog;
	
	SearchDialog$1(SearchDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Bounds are stored before dispose so the size and position are read while the window still
	 * exists.
	 */
	public void windowClosing(WindowEvent e) {
		GcomUtils.storeBounds("windowSearch", dialog.getBounds());
		dialog.dispose();
	}			
}

package com.bp.gccc;

import java.awt.Rectangle;

import javax.swing.JEditorPane;

final class SearchDialog$4 extends JEditorPane {
	private final SearchDialog dialog;
	
	SearchDialog$4(SearchDialog dialog, String contentType, String text) {
		super(contentType, text);
		this.dialog = dialog;
	}
	
	// keeps the pane from scrolling by itself when its text changes
	public void scrollRectToVisible(Rectangle rectangle) {
	}
}

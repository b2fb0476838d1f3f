/*
 * Settings preview label that reads the dialog on every repaint: its text is anti-aliased while
 * the anti-alias box is ticked, and fontPartUnderline adds a line in partColor.
 */
package com.bp.gccc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

final class PartPreviewLabel extends JLabel {
	private final SettingsDialog dialog;
	
	PartPreviewLabel(SettingsDialog dialog, String string) {
		super(string);
		this.dialog = dialog;
	}
	
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (dialog.fontAntiAliasBox.isSelected())
		{
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_SPEED);        
		}		
		super.paintComponent(g2);
		if (dialog.fontPartUnderline)
		{			
			g.setColor(dialog.partColor);
			// The line lies half a font height below the middle, so height 20 and font height 14
			// give y 17.
			g.drawLine(0, getHeight() / 2 + g.getFontMetrics().getHeight() / 2, g.getFontMetrics().stringWidth(getText()),
					getHeight() / 2 + g.getFontMetrics().getHeight() / 2);
		}
	}
}

/*
 * A JLabel that also paints an optional image centred over its normal content; setImage swaps the
 * image and repaints.
 */
package com.bp.gccc;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JLabel;

public class ImageLabel extends JLabel {

	private Image image;

	public ImageLabel() {
		super();
		image = null;
	}

	public ImageLabel(String name) {
		super(name);
		image = null;
	}

	public void setImage(Image i) {
		image = i;
		repaint();
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (image != null) {

			// Offsets are clamped to 0 and the drawn size is capped at the label's size, so a
			// larger image is squeezed to fit on each axis separately.
			g.drawImage(image, Math.max(getWidth() / 2 - image.getWidth(this) / 2, 0),
			    Math.max(getHeight() / 2 - image.getHeight(this) / 2, 0), Math.min(image.getWidth(this), getWidth()), Math
			        .min(image.getHeight(this), getHeight()), this);
		}
	}
}

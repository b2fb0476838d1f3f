/*
 * A scroll pane whose white inner panel stacks images vertically, read from
 * user.dir/profileLocation/photos/folder. loadImages clears the list at once and decodes the
 * folder's files on a background thread. The panel's paint pass draws whatever the list holds at
 * that moment and resizes itself to fit, so the scroll range follows the images.
 */
package com.bp.gccc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ImagePanel extends JScrollPane {

	/**
	 * Holds decoded images in load order; cleared and filled from loadImages and read while
	 * painting, on different threads, so it is a synchronized Vector.
	 */
	Vector images;

	private JPanel panel;

	JScrollPane scrollPane;
	private String folder;

	public ImagePanel() {
		super();
		images = new Vector();
		// This alias lets the anonymous classes below reach the outer scroll pane.
		scrollPane = this;

		scrollPane.getHorizontalScrollBar().setUnitIncrement(30);
		scrollPane.getVerticalScrollBar().setUnitIncrement(30);

		panel = new JPanel() {

			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				int y = 0;
				int width = 0;

				for (int i = 0; i < images.size(); i++) {

					Image img = (Image) images.get(i);
					if (img.getWidth(this) > width) {
						width = img.getWidth(this);
					}

					g.drawImage(img, 0, y, this);
					y += img.getHeight(this) + 10;
				}

				// Preferred size is the widest image by the sum of the heights plus 10-pixel gaps:
				// images of 100x50 and 80x30 give y = 60 and then 100, so the size is 100x110.
				setPreferredSize(new Dimension(width, y + 10));
				revalidate();
				scrollPane.revalidate();
			}
		};
		panel.setBackground(Color.white);

		super.setViewportView(panel);
	}

	public void loadImages(String folder_name) {
		folder = folder_name;
		images.clear();

		new Thread(new Runnable() {

			public void run() {
				File[] imageNames;
				try {

					if (folder != null) {

						imageNames = null;
						try {
							imageNames = new File(System.getProperty("user.dir") + File.separator +
							    VariableStore.profileLocation + File.separator + "photos" + File.separator + folder).listFiles();

						} catch (Exception ex) {
						}

						if (imageNames != null) {
							BufferedImage img;

							for (int i = 0; i < imageNames.length; i++) {
								try {
									img = ImageIO.read(imageNames[i]);
								} catch (Exception ex) {
									img = null; // an unreadable file is skipped like a non-image
								}

								if (img != null) {
									images.add(img);
								}
							}
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Only this one repaint is requested, after every file has been tried; a paint
				// that happens earlier may show only part of the list.
				scrollPane.repaint();
				scrollPane.revalidate();
			}
		}).start();
	}
}

package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Splash screen shown while the program starts up.
 */
public class SplashWindow extends JWindow {
		
	private JLabel lbl_status;
	/**
	 * The fixed window size used for centring. On a 1024x768 screen the origin is (312, 229).
	 */
	private int width = 400;
	private int height = 310;
	
	/** Default constructor. */
	public SplashWindow() {
		initComponents();		
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		lbl_status = new JLabel("starting up...");
		
		lbl_status.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
		lbl_status.setForeground(Color.white);
		lbl_status.setBackground(new Color(0, 29, 61));
		// Without setOpaque(true), the dark background colour would not be painted behind the
		// white text.
		lbl_status.setOpaque(true);
		
		Dimension screenSize = getToolkit().getScreenSize();
		// Centres the window on the primary screen size reported by the toolkit.
		setBounds(screenSize.width / 2 - (width / 2), screenSize.height / 2 - (height / 2), width, height);
		getRootPane().setBorder(new javax.swing.border.EtchedBorder());

		getContentPane().setLayout(new BorderLayout());
		
		// create the top and bottom of the splash
		JLabel imgLabel = new JLabel(new ImageIcon(this.getClass().getResource("/icons/about_top.gif")));
		getContentPane().add(imgLabel, BorderLayout.NORTH);
		
		lbl_status.setVerticalAlignment(SwingConstants.CENTER);
		lbl_status.setHorizontalAlignment(SwingConstants.CENTER);
		getContentPane().add(lbl_status, BorderLayout.CENTER);
				
		imgLabel = new JLabel(new ImageIcon(this.getClass().getResource("/icons/about_bottom.gif")));
		getContentPane().add(imgLabel, BorderLayout.SOUTH);
				
		screenSize = null;
	}	
	
	/**
	 * Sets the status.
	 * 
	 * @param s The new status
	 */
	public void setStatus(String s) {
		// Replaces the status text shown in the middle band.
		lbl_status.setText(s);
	}
}

package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * This is the class, that shows the about dialog on demand.
 */

public class AboutDialog extends JWindow
{
  private int width = 400;
  private int height = 310;
  private Component parentFrame;

	/**
	 * The window is centred on the parent's bounds, so the parent must already have its final size
	 * and position when this is built.
	 */
	public AboutDialog(JFrame parentFrame)
	{
	  super(parentFrame);
    this.parentFrame = parentFrame;
		initComponents();
  }

  public AboutDialog(JDialog parentFrame)
  {
    super(parentFrame);
    this.parentFrame = parentFrame;
    initComponents();
  }

	private void initComponents()
	{
    // set up our window border - should make the window easier to see
    getRootPane().setBorder(new EtchedBorder());
    // create our window and set it's position. we try to center the window
    // over the parent
    setBounds((int)parentFrame.getBounds().getCenterX() - width / 2,
              (int)parentFrame.getBounds().getCenterY() - height / 2,
              width, height);

    // put our image panel in place
    JLabel imgLabel = new JLabel(
      new ImageIcon(this.getClass().
                    getResource("/icons/about_splash.gif")));
    getContentPane().add(imgLabel, BorderLayout.NORTH);
    // add a mouse event to the content pane. we use it to close this dialog
    // when someone clicks on it
    this.getContentPane().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e)
      {
        setVisible(false);
      }
    });

		// Version and release come from VariableStore at build time, so later changes to them are
		// not shown.
		JLabel lbl = new JLabel("version " + VariableStore.version + ", released: " + VariableStore.released);
		lbl.setForeground(Color.white);
		lbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    lbl.setHorizontalAlignment(SwingConstants.RIGHT);
    lbl.setOpaque(true);
		lbl.setBackground(new Color(13, 5, 42));
		getContentPane().add(lbl, BorderLayout.CENTER);
}

}

/*
 * JButton that paints an optional Image centred over its normal look; setImage swaps the image and
 * repaints.
 */
package com.bp.gccc;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JButton;

public class ImageButton extends JButton
  {
  private Image image = null;

  public ImageButton()
    {
    }
  public ImageButton(String name)
    {
    super(name);
    }

  public void setImage(Image image)
    {
    this.image = image;
    repaint();
    }

  /**
   * The image is drawn after super so it sits above the button face. Its size is capped at the
   * button's: a 60x60 image on a 100x40 button lands at 20,0, squeezed to 60x40.
   */
  public void paintComponent(Graphics g)
    {
    super.paintComponent(g);
    if(image != null)
      g.drawImage(image,
                  Math.max(getWidth() / 2 - image.getWidth(this) / 2, 0),
                  Math.max(getHeight() / 2 - image.getHeight(this) / 2, 0),
                  Math.min(image.getWidth(this), getWidth()),
                  Math.min(image.getHeight(this), getHeight()),
                  this);
    }
  }

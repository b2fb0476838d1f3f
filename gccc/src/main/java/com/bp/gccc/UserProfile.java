/*
 * Serializable holder for one profile's display data: parallel lists of images, captions and
 * private flags, plus headings, a maximum image size, an unlock flag, a frame and an image name.
 * Each adder appends to one list, so position i in the three lists describes one picture only if
 * callers add one of each in the same order. The getters return the live lists, so changes made
 * through them change this profile.
 */
package com.bp.gccc;

import java.awt.Dimension;
import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFrame;

public class UserProfile implements Serializable {
  /**
   * Untyped parallel lists: Image, String and Boolean entries.
   */
  private ArrayList images,captions,privates;
  private Dimension maxImageSize;  
  private String heading;
  private String profHead;
  /**
   * Starts false and changes only through setPrivateUnlocked.
   */
  private boolean isPrivateUnlocked=false;
  private JFrame frame;
  private String imageName;
    
  public UserProfile() {
    images=new ArrayList();
    captions=new ArrayList();
    privates=new ArrayList();
  }
  
  public ArrayList getImages() {
    return this.images;
  }
  
  public ArrayList getCaptions() {
    return this.captions;
  }
  
  public ArrayList getPrivates() {
    return this.privates;
  }
  
  public Dimension getMaxImageSize() {
    return this.maxImageSize;
  }

  public String getHeading() {
    return this.heading;
  }

  public String getProfHead() {
    return this.profHead;
  }
  
  public boolean isPrivateUnlocked() {
    return this.isPrivateUnlocked;
  }

  public JFrame getFrame() {
    return this.frame;
  }
  
  public String getImageName() {
    return this.imageName;
  }

  public void setFrame(JFrame frame) {
    this.frame=frame;
  }

  public void setHeading(String heading) {
    this.heading=heading;
  }
  
  public void setProfHead(String profHead) {
    this.profHead=profHead;
  }

  public void setMaxImageSize(Dimension maxImageSize) {
    this.maxImageSize=maxImageSize;
  }
  
  public void addImage(Image image) {
    images.add(image);
  }

  public void addPrivate(boolean isPrivate) {
    // Each flag is stored boxed as a Boolean, matching the position of its image and caption.
    privates.add(new Boolean(isPrivate));
  }

  public void addCaption(String caption) {
    captions.add(caption);
  }
  
  public void setPrivateUnlocked(boolean isPrivateUnlocked) {
    this.isPrivateUnlocked=isPrivateUnlocked;
  }
    
  public void setImageName(String imageName) {
    this.imageName=imageName;
  }

}

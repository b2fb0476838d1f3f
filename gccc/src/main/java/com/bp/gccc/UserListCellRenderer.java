/*
 * Draws each User in a JList using one reused label: a status icon chosen from the user's online,
 * allowed, friend and block state, a font style from the online and gccc-user flags, and
 * optionally a thumbnail and a wrapped bio line. getListCellRendererComponent stores the current
 * user and chooses the image, font, height and tooltip, then paintComponent draws from those
 * fields, so painting depends on the configure call just before it. Each rendered user gets this
 * renderer as a change listener and the list as its repaint component, and userChanged revalidates
 * and repaints.
 */
package com.bp.gccc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class UserListCellRenderer extends JLabel implements ListCellRenderer,UserChangedListener {

  /**
   * When true the cell text is user.toString(); otherwise it is the nick.
   */
  private boolean showChannel=false;  
  /**
   * The user configured most recently; paintComponent reads its bio from here.
   */
  private User user;
  /**
   * The image drawn at the left edge: the user's thumbnail when thumbnails are on and one exists,
   * otherwise the status image.
   */
  private Image image=null;
  private FontMetrics metrics;
  /**
   * The state icon; in thumbnail and bio modes it is also drawn after the text.
   */
  private Image statusImage=null;
    
  public UserListCellRenderer() {    
  }

  public UserListCellRenderer(boolean showChannel) {
    this.showChannel=showChannel;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) { 
    user=(User)value;
    // Registering on every render lets later changes to this user call userChanged and redraw the
    // cell.
    user.addChangedListener(this);
    user.setRepaintComponent(list);
    
    if (showChannel)
      setText(user.toString());
    else
      setText(user.getNick());    
            
    if (isSelected) {
      setForeground(list.getSelectionForeground());
    } else {
      setForeground(list.getForeground());      
    }

    // Invalid users are grey whether or not they are selected, overriding the colour set just
    // above.
    if (!user.isValid())
      setForeground(Color.gray);
    
    boolean print=user.getNick().startsWith("shad");
    boolean hasImage=user.getImage()!=null && user.getImage().length()>0;               
        
    // Offline users always get the offline icon. Online users who are allowed or friends get the
    // allowed icons; otherwise a permanent block takes priority over a plain block, then the
    // normal icon. Each case has a picture or no-picture variant, depending on whether the image
    // string is non-empty.
    if (user.isOnline()) {
      if (!user.isAllowed() && !user.isFriend()) {    
        if (user.isPermanentBlocked()) {
          if (hasImage)
            statusImage=VariableStore.userPermBlockedPicture;
          else
            statusImage=VariableStore.userPermBlockedNoPicture;
        } else {  
          if (user.isBlocked()) {
            if (hasImage)
              statusImage=VariableStore.userBlockedPicture;
            else
              statusImage=VariableStore.userBlockedNoPicture;
          } else {  
            if (hasImage)
              statusImage=VariableStore.userPicture;
            else
              statusImage=VariableStore.userNoPicture;            
          }
        }                  
      } else {
        if (hasImage)        
          statusImage=VariableStore.userAllowedPicture;
        else
          statusImage=VariableStore.userAllowedNoPicture;  
      } 
    } else {
      if (print) System.out.println("is offline");
      statusImage=VariableStore.userOffline;
    }
       
    // Online is plain and offline is italic, with bold added for gccc users; e.g. an offline gccc
    // user is BOLD+ITALIC.
    setFont(getFont().deriveFont(user.isOnline()?(
                                   user.isGcccUser()?Font.BOLD:Font.PLAIN)
                                 :(user.isGcccUser()?Font.BOLD+Font.ITALIC:Font.ITALIC)));
  
    if (VariableStore.showThumbnails) {          
      // Thumbnail mode uses fixed 60-pixel rows, and the user's icon replaces the status image at
      // the left.
      setPreferredSize(new Dimension(getPreferredSize().width,60));                  
      if (user.getIcon()!=null) {
        setImage(user.getIcon());
      } else {  
        setImage(statusImage);
      }  
    } else {
      // Bio mode uses 30-pixel rows for name plus bio; plain mode uses the font size plus 2.
      if (VariableStore.printBio)
        setPreferredSize(new Dimension(getPreferredSize().width,30));        
      else  
        setPreferredSize(new Dimension(getPreferredSize().width,getFont().getSize()+2));
        
      setImage(statusImage);
    }

    if (user.hasTooltip())
      setToolTipText(user.getTooltip());
    else
      setToolTipText(null);      

    setBackground(isSelected?list.getSelectionBackground():list.getBackground());
    return this;
  }
  
  private void setImage(Image image) {
    this.image=image;    
  }

  public void userChanged(User u) {
    revalidate();
    repaint();
  }

  protected void paintComponent(Graphics g) {
    // A white background is not filled; any other colour fills all but the last pixel column and
    // row.
    if (!getBackground().equals(Color.white)) {
      g.setColor(getBackground());
      g.fillRect(0,0,getWidth()-1,getHeight()-1);
    }
  
    if (VariableStore.showThumbnails || VariableStore.printBio) {
      int textOffset=0;   
      // xOffset is the width of the left image column: 60 for thumbnails, 15 otherwise.
      int xOffset=VariableStore.showThumbnails?60:15;

      g.setFont(getFont());                                  
      
      if (image!=null) {
        // The image is centred in that column, clamped to 0, and drawn at most 60 pixels each way,
        // so larger images are scaled down to fit.
        g.drawImage(image,Math.max(xOffset/2-image.getWidth(this)/2,0),
                          Math.max(getHeight()/2-image.getHeight(this)/2,0),
                          Math.min(image.getWidth(this),60),
                          Math.min(image.getHeight(this),60),
                          this);        
      }                                       
      // The baseline centres the text vertically, e.g. height 60, font height 16 and descent 4
      // give 30+8-4=34; bio mode moves it 8 up to leave room below.
      textOffset=getHeight()/2+g.getFontMetrics().getHeight()/2-g.getFontMetrics().getDescent();   
      if (VariableStore.printBio) {
        textOffset-=8;  
      }
      g.setColor(getForeground());
      // The text starts at xOffset+10 and the status icon 5 pixels after its end, with its top 10
      // pixels above the baseline.
      int statusOffset=xOffset+15+g.getFontMetrics().stringWidth(getText());
      g.drawString(getText(),xOffset+10,textOffset);
      g.drawImage(statusImage,statusOffset,textOffset-10,this);
      
      
      if (VariableStore.printBio) {
        String bio1,bio2;
        
        // The bio is drawn in plain 9-point type, one line below the name.
        g.setFont(getFont().deriveFont(Font.PLAIN));
        g.setFont(g.getFont().deriveFont(9f));
        textOffset+=g.getFontMetrics().getHeight()+1;

        bio1=user.getRawBio()==null?"":user.getRawBio();
        metrics=g.getFontMetrics();
        // Wrapping starts only when the bio would reach the right edge, measured from xOffset+20.
        if (xOffset+20+metrics.stringWidth(bio1)>=getWidth()) {
          // wrap the bio onto a second line at word boundaries
          int availableSpace=getWidth()-xOffset-20;
          int idx=bio1.length()-1;
          bio2="";
          // Each pass scans back from idx to a space and moves that word and everything after it
          // to bio2, e.g. "aa bb cc" becomes "aa bb" and " cc". The loop stops once bio1 fits, or
          // when no space remains before the first character.
          while (metrics.stringWidth(bio1)>availableSpace) {
            while (bio1.charAt(idx)!=' ' && idx>0) {
              idx--;
            }
            if (idx==0)
              break;
            bio2=bio1.substring(idx)+bio2;
            bio1=bio1.substring(0,idx);
            // Steps past the space just cut so the next scan finds the previous word.
            idx--;              
          }          
          bio1=bio1.trim();
          bio2=bio2.trim();
          g.drawString(bio1,xOffset+20,textOffset);
          // Only two lines are drawn, and bio2 is not wrapped further, so long remainders run past
          // the cell edge.
          g.drawString(bio2,xOffset+20,textOffset+metrics.getHeight());
        } else {
          g.drawString(bio1,xOffset+20,textOffset);
        }
      }
          
    } else {
      // Plain mode centres the image in a 12-pixel column without clamping or scaling and starts
      // the text at 14.
      int textOffset=0;
      int xOffset=12;
 
      g.setFont(getFont());                                 

      if (image!=null) {
        g.drawImage(image,xOffset/2-image.getWidth(this)/2,
                          getHeight()/2-image.getHeight(this)/2,
                          image.getWidth(this),
                          image.getHeight(this),
                          this);        
      }                                        
      textOffset=getHeight()/2+g.getFontMetrics().getHeight()/2-g.getFontMetrics().getDescent(); 
      g.setColor(getForeground());
      g.drawString(getText(),xOffset+2,textOffset);                         
    }
  }

}

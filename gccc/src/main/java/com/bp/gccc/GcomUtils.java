/*
 * Static helpers shared across the client. Wildcard filters held in VariableStore are turned into
 * regular expressions, and those are then used to decide whether a user or a message is blocked.
 * Sound files are read into byte arrays, and pictures are fetched and cached under the profile
 * folder through IOManager. Window bounds round-trip through the properties store as "x y width
 * height" strings. The blocking checks only see filters that processUneditedWildcards has placed
 * in the production vectors, and many methods print and swallow exceptions, leaving null, false or
 * defaults.
 */
package com.bp.gccc;

import com.Ostermiller.util.Browser;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class GcomUtils
  {
  /**
   * Returns StringEncrypter.encrypt's result unchanged; it is the same call saveLogin uses for a
   * remembered password.
   */
  public static String deidentify(String string)
    {
    return StringEncrypter.encrypt(string);
    }



  
  /**
   * Rebuilds the nick, message and bio production lists from their unedited sources; each pair is
   * handled on its own, so one list may be kept as raw regex while another is converted.
   */
  public static void processUneditedWildcards()
    {
    System.out.println("processing nick wildcards");
    processUneditedWildcards(VariableStore.nickWildcardsUnedited, VariableStore.nickWildcards);
    System.out.println("processing msg wildcards");
    processUneditedWildcards(VariableStore.msgWildcardsUnedited, VariableStore.msgWildcards);
    System.out.println("processing bio wildcards");
    processUneditedWildcards(VariableStore.bioWildcardsUnedited, VariableStore.bioWildcards);
    }
  /**
   * Production is cleared first, so entries never pile up across calls. For example, unedited
   * ["*.com", ".*spam"] triggers the copy branch: production becomes ["*.com", ".*spam"] and
   * unedited becomes ["regex: *.com", "regex: .*spam"]. Without a leading ".*" anywhere, each
   * entry goes through fixWildcard instead.
   */
  private static void processUneditedWildcards(Vector unedited, Vector production)
    {
    production.removeAllElements();
    
    // if any are regular expressions then copy the lot
    boolean copyOnly = false;
    Iterator it = unedited.iterator();
    while(it.hasNext())
      {
      String wc = (String)it.next();
      if(wc.startsWith(".*"))
        {
        copyOnly = true;
        break;
        }
      }
    if(copyOnly)
      {
      production.addAll(unedited);
      // Production is filled before unedited is cleared, because the prefixed entries are rebuilt
      // by iterating production.
      unedited.removeAllElements();
      it = production.iterator();
      while(it.hasNext())
        unedited.addElement("regex: " + it.next());
      return;
      }
      
    // else carry on and convert regular wildcards
    it = unedited.iterator();
    while(it.hasNext())
      {
      String wc = (String)it.next();
      wc = fixWildcard(wc);
      production.addElement(wc);
      }
    }
  /**
   * Turns one filter entry into a pattern for String.matches, which must match the whole
   * lowercased text. Entries beginning "regex:" lose that prefix, keep their case and get file:
   * tags expanded. All other entries are lowercased, "*" becomes ".*", and . ? + $ ^ ( ) are
   * escaped as literals, so "?" is not a one-character wildcard.
   */
  public static String fixWildcard(String newWildcard)
    {
    if(newWildcard.startsWith("regex:"))
      {
      // Only the text after the first colon is kept and trimmed, so "regex: foo" becomes "foo".
      newWildcard = newWildcard.substring(newWildcard.indexOf(":")+1).trim();
      // scan for file: tags and expand
      int start = newWildcard.indexOf("file:");
      while(start >= 0 && newWildcard.indexOf(".txt", start) >= 0)
        {
        // A tag runs from "file:" up to and including the next ".txt". The tag is replaced by that
        // file's non-blank lines joined with "|". For example, "a|file:x.txt" with lines "b" and
        // "c" becomes "a|b|c". A "file:" with no ".txt" after it is plain text, and the scan goes
        // on after the inserted lines, so they are not expanded again.
        int end = newWildcard.indexOf(".txt", start)+4;
        // The name runs from just after the colon of "file:" through ".txt" and is read relative
        // to the profile folder; a missing file inserts an empty string.
        String filename = newWildcard.substring(newWildcard.indexOf(":", start)+1, end);
        String lines = IOManager.loadWildcardTextFile(filename);
        newWildcard = newWildcard.substring(0, start) + lines + newWildcard.substring(end);
        start = newWildcard.indexOf("file:", start + lines.length());
        }
      }
    else
      {
      newWildcard = newWildcard.toLowerCase();
      // Dots must be escaped before the "*" replacement, or the dot it inserts would be escaped
      // too: "*.com" becomes "*\.com" here and ".*\.com" on the next line, which matches
      // "mail.com".
      newWildcard = newWildcard.replaceAll("\\.", "\\\\.");
      newWildcard = newWildcard.replaceAll("\\*", ".*");
      newWildcard = newWildcard.replaceAll("\\?", "\\\\?");
      newWildcard = newWildcard.replaceAll("\\+", "\\\\+");
      newWildcard = newWildcard.replaceAll("\\$", "\\\\\\$");
      newWildcard = newWildcard.replaceAll("\\^", "\\\\^");
      newWildcard = newWildcard.replaceAll("\\(", "\\\\(");
      newWildcard = newWildcard.replaceAll("\\)", "\\\\)");
      }
    return newWildcard;
    }









  /**
   * Loads the two notification sounds into VariableStore byte arrays. Each sound comes from the
   * file named by its property when that file opens, and otherwise from the bundled resource. Both
   * sounds are inside one try, so a failure on the first leaves the second unloaded.
   */
  public static void bufferSounds()
    {
    try
      {
      DataInputStream in = null;
      
      // private message sound - file
      if(VariableStore.properties.getProperty("newPrivateSound") != null)
        {
        System.out.println("opening file for private sound: " + VariableStore.properties.getProperty("newPrivateSound"));
        try
          {
          File f = new File(VariableStore.properties.getProperty("newPrivateSound"));
          in = new DataInputStream(new FileInputStream(f));
          } catch (Exception ex) { in = null; }
        }
      if(in == null)
          {
        // The leading "/" resolves the name from the classpath root.
        URL url = GcomUtils.class.getResource("/" + VariableStore.soundNewPrivateFile);
        in = new DataInputStream(url.openStream());
        }
      VariableStore.soundNewPrivate = readBytes(in);
      // After closing, in is set back to null so the second sound's fallback test is not fooled by
      // the first stream.
      in.close();
      in = null;

      // message sound - file
      if(VariableStore.properties.getProperty("newMessageSound") != null)
        {
        try
          {
          File f = new File(VariableStore.properties.getProperty("newMessageSound"));
          in = new DataInputStream(new FileInputStream(f));
          } catch (Exception ex) { in = null; }
        }
      // A missing resource makes getResource return null, so openStream throws and the outer catch
      // prints it.
      if(in == null)
        {
        URL url2 = GcomUtils.class.getResource("/" + VariableStore.soundNewPrivateMessageFile);
        in = new DataInputStream(url2.openStream());
        }
      VariableStore.soundNewPrivateMessage = readBytes(in);
      in.close();
      } catch (Exception ex) { ex.printStackTrace(); }
    }
  /**
   * Reads byte by byte into a 200000-byte scratch buffer until EOFException, then copies the
   * filled part into an array of exact length, so a 3-byte stream returns a 3-byte array. Input
   * longer than the buffer raises an index exception, and the outer catch returns null.
   */
  private static byte[] readBytes(DataInputStream in)
    {
    try
      {
      // this is ugly - but works for the size of files we're dealing with!
      byte[] buffer = new byte[200000];
      int size = 0;
      try { while(true) { buffer[size] = in.readByte(); size++; } }
      catch (EOFException e) {}
      byte[] bytes  = new byte[size];
      for(int i = 0 ; i < size ; i++) { bytes[i] = buffer[i]; }
      buffer = null;
      return bytes;
      } catch (Exception ex) { ex.printStackTrace(); return null; }
    }

  

  /**
   * Builds display rows, one per VariableStore.userActions entry in list order, each as the name,
   * a tab, then the action.
   */
  public static Vector createActionsList()
    {
    Vector v = new Vector();
    for(int i = 0 ; i < VariableStore.userActions.size() ; i++)
      {
      UserAction a = (UserAction)VariableStore.userActions.get(i);
      v.addElement(a.getName() + "\t" + a.getAction());
      }
    return v;
    }

  /**
   * Exceptions from either launcher are printed, not thrown, so callers get no failure signal.
   */
  public static void openInBrowser(String url)
    {
    try
      {
      System.out.println("opening in browser: " + url);
      // URLs starting with "file" open through Browser; all others open through BrowserLauncher.
      if(url.startsWith("file"))
        Browser.displayURLinNew(url);
      else
        BrowserLauncher.openURL(url);
      } catch (Exception ex) { ex.printStackTrace(); }
    }

  public static void notifyUserInvalid(User user, Component component)
    {
    JOptionPane.showMessageDialog(component,
                                  "You cannot private " + user.getNick() + " or view his/her profile.\n" +
                                  "You can only private users that are not grey (i.e. black).\n" +
                                  "Join the channel and over time you will build up a database with all the information\n" +
                                  "necessary that will allow you to private users from outside the room.",
                                  "Vital information missing for " + user.getNick(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Checks run in a fixed order and the first decisive one wins. Outside localMode nothing is
     * blocked; the own login and allowed users pass; an existing blocked flag returns true. After
     * that come nick wildcards, a blank bio, a bio containing the nick, and bio wildcards. Each
     * match sets the user's blocked flag, so later calls stop at the flag check without matching
     * again.
     */
    public static boolean isBlockedUser(User user)
      {
      if(!VariableStore.localMode)
        return false;
      
      // never block yourself
      if(user.getNick().equals(VariableStore.account.getLogin()))
        return false;
      
      // check exception list
      if(user.isAllowed())
        return false;
        
      // already blocked
      if(user.isBlocked())
        return true;
      
      // check nick
      for(int i = 0 ; i < VariableStore.nickWildcards.size() ; i++)
        {
        String match = (String)VariableStore.nickWildcards.get(i);
        // The nick is lowercased and must match the whole pattern, which is why fixWildcard
        // lowercases plain entries and turns "*" into ".*".
        if(user.getNick().toLowerCase().matches(match))
          {
          user.setBlocked(true);
          return true;
          }
        }
      
      
      // check bio
      if(user.getBio() != null)
        {
        // check blank bio
        if(VariableStore.blockBioIsBlank)
          if(user.getBio().trim().length() == 0)
            {
            user.setBlocked(true);
            return true;
            }
        
        // check bio includes username
        if(VariableStore.blockBioContainsNick)
          if((user.getBio().toLowerCase().indexOf(user.getNick().toLowerCase()) >= 0) &&
             (user.getBio().toLowerCase().indexOf(user.getNick().toLowerCase()+"@") < 0))
            {
            user.setBlocked(true);
            return true;
            }
        for(int i = 0 ; i < VariableStore.bioWildcards.size() ; i++)
          {
          String match = (String)VariableStore.bioWildcards.get(i);
          if(user.getBio().toLowerCase().matches(match))
            {
            user.setBlocked(true);
            return true;
            }
          }
        }
        
      return false;
      }
  
  /**
   * Lowercases the message and tests it against each message pattern, stopping at the first full
   * match; outside localMode it returns false without looking.
   */
  public static boolean isBlockedMessage(String msg)
    {
    if(!VariableStore.localMode)
      return false;
      
    boolean isBlocked = false;
    for(int i = 0 ; i < VariableStore.msgWildcards.size() ; i++)
      {
      String match = (String)VariableStore.msgWildcards.get(i);
      if(msg.toLowerCase().matches(match))
        {
        isBlocked = true;
        break;
        }
      }
    return isBlocked;
    }

  /**
   * Channel keys end in "=*": the id is cut after its first "=" and "*" is appended, so "room=42"
   * looks up "room=*". An id with no "=" looks up just "*".
   */
  public static Channel getChannel(String id)
    {
    id = id.substring(0, id.indexOf("=")+1) + "*";
    return (Channel)VariableStore.channels.get(id);
    }







  /**
   * Tries to place the menu so that it is visible on the screen.
   * Setting the menu location directly might cause it to be placed
   * fully or partially off screen.
   */
  public void positionMenuOnScreen(JPopupMenu menu)
  {
    Point point = menu.getLocationOnScreen();
    Dimension size = menu.getSize();
    Rectangle oldRect = new Rectangle(point.x, point.y, size.width, size.height);
    Rectangle newRect = ensureRectIsVisible(oldRect);
    /*
     Get the top-level parent window (JWindow or JDialog) of the JPopupMenu,
     and change its location on the screen so that it is placed where it is
     visible. This shouldn't do anything if the location is where it should
     be.
     */
    if (!oldRect.equals(newRect))
    {
      Window window = SwingUtilities.getWindowAncestor(menu);
      if (window != null)
        window.setLocation(newRect.x, newRect.y);
    }
  }


  /**
   * Clamps the rectangle into the screen size while keeping its width and height. On a 1024-wide
   * screen, a 200-wide menu at x 900 moves to x 824. One wider than the screen gets x 0, because
   * the max with 0 is applied last.
   */
  private Rectangle ensureRectIsVisible(Rectangle bounds)
  {
    Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
    return new Rectangle(Math.max(0, Math.min(size.width - bounds.width, bounds.x)),
                         Math.max(0, Math.min(size.height - bounds.height, bounds.y)),
                         bounds.width, bounds.height);
  }
  

  

  
  
  /**
   * Fetches the user's profile text, parses it as a Properties document, and downloads each
   * picture listed as pictures.N.url for N below pictures.count. A missing or non-numeric count
   * means no downloads. Returns true when the loop finishes; any exception, including a listed
   * index with no url key, returns false after printing.
   */
  public static boolean downloadPictures(User user)
    {
    try
      {
      // fetch profile page
      String profilePage = VariableStore.httpCom.getProfile(user.getNick());
      
      
      
      // process
      InputStream inputstream = new ByteArrayInputStream(profilePage.getBytes());
      Properties prop = new Properties();
      prop.load(inputstream);
      inputstream.close();
      
      
      
      // download pictures
      int imageCount = 0;
      try { imageCount = Integer.parseInt(prop.get("pictures.count").toString()); } catch (Exception ex) {}
      for(int i = 0 ; i < imageCount ; i++)
        {
        if(prop.getProperty("pictures." + i + ".url").trim().length() > 0)
          {
          // The url value is taken as a path on VariableStore.hostName. The saved filename is
          // everything after the last "/", so "/p/7/a.jpg" is saved as "a.jpg".
          String url = "http://" + VariableStore.hostName + prop.get("pictures." + i + ".url");
          String filename = url;
          while(filename.indexOf("/") >= 0)
            filename = filename.substring(filename.indexOf("/")+1);
          
          VariableStore.httpCom.downloadFile(url, user, filename);
          }
        }
      
      return true;
      } catch (Exception ex) { ex.printStackTrace(); }
    return false;
    }


  /**
   * Returns the picture for urlString, trying in turn: the cached file in the photos folder for
   * the user's nick; a fresh download into that file when downloadProfiles is set; otherwise a
   * direct read from the URL. Returns null when nothing could be read.
   */
  public static Image retrievePicture(User user, String urlString)
    {
    String filename = urlString;
    Image icon = null;
    try
      {
      // rename photo directory from user ID to username if needed
      IOManager.fixPhotoDirectory(user);
        
      while(filename.indexOf("/") >= 0)
        filename = filename.substring(filename.indexOf("/")+1);
        
      // strip query after the last dot
      int idx = filename.indexOf(".");
      // Example: in "pic.jpg?v=2" the last dot is at 3 and the "?" after it at 7 is cut, leaving
      // "pic.jpg" as both the cache name and the download target.
      while(filename.indexOf(".", idx + 1) > 0)
        idx = filename.indexOf(".", idx + 1);
      if(filename.indexOf("?", idx) > 0)
        filename = filename.substring(0, filename.indexOf("?", idx));
      
      // try to load file
      File file = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                           File.separator + "photos" + File.separator + IOManager.makeLegalFileName(user.getNick()) +
                           File.separator + filename);

      if(file.exists())
        {
        icon = javax.imageio.ImageIO.read(file);
        return icon;
        }
      
      if(VariableStore.downloadProfiles)
        {
        VariableStore.httpCom.downloadFile(urlString, user, filename);
        // After downloading, the image is read back from the local file rather than the URL, so
        // the cache path and download target must agree.
        icon = javax.imageio.ImageIO.read(file);
        return icon; 
        }
      
      // otherwise if a picture is not present in the expected location try to open it from the url
      else
        {
        try
          {
          icon = javax.imageio.ImageIO.read(new URL(urlString));
          } catch (Exception ex) { icon = null; }
        }
      return icon;
      
      } catch (Exception ex) 
        {
        ex.printStackTrace();
        }
      return icon;
    }







  
  /**
   * Reads the window's saved bounds as four whitespace-separated integers "x y width height". A
   * missing property, too few tokens or a bad number falls back to a fixed default for known
   * window names, and to 100,100,400,350 for any other name.
   */
  public static Rectangle requestBounds(String window)
    {
    String rect = VariableStore.properties.getProperty(window);
    if(rect != null)
      {
      try
        {
        StringTokenizer tokenizer = new StringTokenizer(rect);
        Rectangle rectangle = new Rectangle(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()),
                                            Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
        return rectangle;
        } catch (Exception ex) { ex.printStackTrace(); }
      }
    if(window.equals("windowMain"))
      return new Rectangle(50, 50, 650, 500);
    else if(window.equals("windowBlockedMessages"))
      return new Rectangle(10, 10, 400, 300);
    else if(window.equals("windowChannel"))
      return new Rectangle(70, 70, 500, 400);
    else if(window.equals("windowChat"))
      return new Rectangle(90, 90, 350, 300);
    else if(window.equals("windowUserBrowser"))
      return new Rectangle(90, 90, 600, 500);
    else if(window.equals("userDetails"))
      return new Rectangle(90, 90, 550, 400);
    return new Rectangle(100, 100, 400, 350);
    }
  
  /**
   * Writes the space-separated format requestBounds reads back, so Rectangle(50,50,650,500)
   * becomes "50 50 650 500".
   */
  public static void storeBounds(String window, Rectangle rect)
    {
    VariableStore.properties.setProperty(window, rect.x + " " + rect.y + " " + rect.width + " " + rect.height);
    }
  }

/*
 * Centralizes the client's file input and output. Paths are built from user.dir plus
 * VariableStore.profileLocation, with subfolders such as photos, logs, channel_logs and comments,
 * while login details live in a .gccc file in the user's home folder. User and channel names pass
 * through makeLegalFileName before they become file names. Most methods catch exceptions and
 * return "", false, or nothing instead of throwing.
 */
package com.bp.gccc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class IOManager
  {
  /**
   * Day-only pattern used in log file names, so every save for one user or channel on the same day
   * appends to one file.
   */
  private static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd");
  
  
  
  /**
   * Deletes every file and subdirectory, recursing into each subdirectory first. A missing folder
   * returns at once.
   */
  private static void emptyFolder(String folder)
    {
    try
      {
      File file = new File(folder);
      if(!file.exists())
        return;
      
      // list files
      String[] names = file.list();
      for(int i = 0 ; i < names.length ; i++) 
        {
        file = new File(folder + File.separator + names[i]);
    
        // recurse into subdirectories
        if(file.isDirectory())
          emptyFolder(file.getAbsolutePath());
        // Delete comes after the recursive call because File.delete fails on a directory that
        // still has entries.
        file.delete();
        }
      } catch (Exception ex) { ex.printStackTrace(); }
    }
  
  
  /**
   * Overwrites ~/.gccc with the login name and, only when rememberPassword is set, the
   * StringEncrypter form of the password. Saving without that option therefore drops a previously
   * stored password.
   */
  public static void saveLogin(boolean rememberPassword)
    {
    try
      {
      Properties prop = new Properties();
      prop.setProperty("username", VariableStore.account.getLogin());
      if(rememberPassword)
        prop.setProperty("password", StringEncrypter.encrypt(VariableStore.account.getPassword()));
      File file = new File(System.getProperty("user.home") + File.separator + ".gccc");
      FileOutputStream out = new FileOutputStream(file);
      prop.store(out, "gccc remembered login details - this file is safe to delete!");
      out.close();
      } catch (Exception ex) { ex.printStackTrace(); }
    }
  
  /**
   * Returns the properties from ~/.gccc, or an empty set when the file is missing or unreadable;
   * never null.
   */
  public static Properties loadLogin()
    {
    Properties prop = new Properties();
    try
      {
      File file = new File(System.getProperty("user.home") + File.separator + ".gccc");
      if(file.exists())
        {
        FileInputStream in = new FileInputStream(file);
        prop.load(in);
        in.close();
        }
      } catch (Exception ex) { ex.printStackTrace(); }
    return prop;
    }

  
  /**
   * Moves a photos folder named by the user's ID to the legal-filename form of the nick. If the ID
   * folder is absent nothing happens, and a failed renameTo only returns false.
   */
  public static void fixPhotoDirectory(User user)
    {
    try
      {
      File file = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                           File.separator + "photos" + File.separator + user.getID());
      if(file.exists())
        file.renameTo(new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                               File.separator + "photos" + File.separator + makeLegalFileName(user.getNick())));
      } catch (Exception ex) { ex.printStackTrace(); }
    }
  
  /**
   * Appends one conversation to "<legal user> yyyy-MM-dd.txt" in logs, framed by start and end
   * banners. The file date and end time come from the moment of saving, not from start. mkdir
   * creates only the logs level, so the profile folder must already exist.
   */
  public static void saveLog(String user, Date start, String log)
    {
    try
      {
      // ensure folder exists
      File folder = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                             File.separator + "logs");
      folder.mkdir();
      
      
      File file = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                           File.separator + "logs" + File.separator + makeLegalFileName(user) + " " +
                           logDateFormat.format(new Date()) + ".txt");
      
      // add in start and end times
      DateFormat df = DateFormat.getDateTimeInstance();
      log = "\n\n================= conversation start: " + df.format(start) + " =================\n\n" +
            log + "\n\n================= conversation end: " + df.format(new java.util.Date()) + " =================\n";
      
      BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
      writer.write(log);
      writer.flush();
      writer.close();
      } catch (Exception ex) { ex.printStackTrace(); }
    }
  /**
   * Appends one trimmed line, prefixed with the current time in VariableStore.timeFormat, to the
   * channel's file for today under channel_logs.
   */
  public static void saveChannelLog(Channel channel, String line)
    {
    try
      {
      // ensure folder exists
      File folder = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                             File.separator + "channel_logs");
      folder.mkdir();


      File file = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                           File.separator + "channel_logs" + File.separator + 
                           makeLegalFileName(channel.getFullName()) + " " +
                           logDateFormat.format(new Date()) + ".txt");

      PrintWriter writer = new PrintWriter(new FileWriter(file, true));
      writer.println(VariableStore.timeFormat.format(new Date()) + " " + line.trim());
      writer.flush();
      writer.close();
      } catch (Exception ex) { ex.printStackTrace(); }
    }


  /**
   * Replaces characters that file systems reject: most become spaces, a double quote becomes a
   * single quote, and ":" becomes " -". For example "a:b/c?" becomes "a -b c " and then "a -b c"
   * after trimming. Null returns null.
   */
  public static String makeLegalFileName(String name)
    {
    String filename = name;
    if(filename == null)
      return null;
    
    // strip invalid characters
    filename = filename.replace('\\', ' ');
    filename = filename.replace('/', ' ');
    filename = filename.replace('*', ' ');
    filename = filename.replace('?', ' ');
    filename = filename.replace('"', '\'');
    filename = filename.replace('<', ' ');
    filename = filename.replace('>', ' ');
    filename = filename.replace('|', ' ');
    filename = filename.replaceAll(":", " -");
    
    // strip surrounding spaces
    filename = filename.trim();
    
    return filename;
    }
  
  
  /**
   * Reads a file relative to the profile folder and joins its trimmed non-blank lines with "|".
   * Lines " b ", "" and "c" give "b|c", ready to sit as alternatives in a regex; a missing file
   * gives "".
   */
  public static String loadWildcardTextFile(String filename)
    {
    try
      {
      String file = loadTextFile(filename);
      BufferedReader reader = new BufferedReader(new StringReader(file));
      StringBuffer sb = new StringBuffer();
      try
        {
        String line;
        while((line = reader.readLine()) != null)
          {
          if(line.trim().length() > 0)
            {
            if(sb.length() > 0)
              sb.append("|");
            sb.append(line.trim());
            }
          }
        } catch (Exception ex) { ex.printStackTrace(); }
      return sb.toString();
      } catch (Exception ex) { ex.printStackTrace(); }
    return "";
    }
  
  

  //=====================================
  // IO - HAS ALL FILE I/O IN ONE PLACE
  //=====================================
  public static void createFolders()
    {
    // The profile folder is made before photos inside it because File.mkdir creates a single
    // level; an existing folder just makes mkdir return false.
    try
      {
      (new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation)).mkdir();
      (new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                File.separator + "photos")).mkdir();
      } catch (Exception ex) { ex.printStackTrace(); }
    }

  /**
   * Empties and then removes the pictures, comments and profiles folders, printing whether each
   * removal succeeded. File.delete reports failure by returning false, so the method returns true
   * even when a folder stays.
   */
  public static boolean deleteOldFiles()
    {
    try
      {
      File root;
      boolean result;
      
      // delete the contents of the directories
      emptyFolder(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                  File.separator + "pictures");
      emptyFolder(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                  File.separator + "comments");
      emptyFolder(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                  File.separator + "profiles");
      
      // and the directories
      root = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                      File.separator + "pictures");
      result = root.delete();
      System.out.println("pictures deleted: " + result);
      root = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                      File.separator + "comments");
      result = root.delete();
      System.out.println("comments deleted: " + result);
      root = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                      File.separator + "profiles");
      result = root.delete();
      System.out.println("profiles deleted: " + result);
      
      // done
      return true;
      } catch (Exception ex) { ex.printStackTrace(); return false; }
    }
  
  
  /**
   * Works on the folder named by the numeric ID. Once fixPhotoDirectory has renamed that folder to
   * the nick, this path is absent, emptyFolder returns at once, and the result is still true.
   */
  public static boolean deletePhotos(int userID)
    {
    try
      {
      emptyFolder(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                  File.separator + "photos" + File.separator + userID);
      File root = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                           File.separator + "photos" + File.separator + userID);
      root.delete();
      return true;
      } catch (Exception ex) { ex.printStackTrace(); }
    return false;
    }
  
  

  /**
   * Returns the text of comments/<user>.dat, or "" when the name resolves outside the comments
   * folder, the file is missing, or reading fails.
   */
  public static String getComment(String user)
    {
    try
      {
      // attempt to load comment
      File folder = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                             File.separator + "comments");
      File file = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                           File.separator + "comments" + File.separator + user + ".dat");
      if(!isInsideFolder(folder, file))
        return "";
      if(file.exists())
        {
        String comment = loadTextFile(file);
        if(comment != null)
          return comment;
        }
        
      } catch (Exception ex) {}
    return "";
    }


  /**
   * Compares canonical paths so ".." segments are resolved first. The separator is appended so a
   * sibling such as "comments2" does not pass as inside "comments".
   */
  private static boolean isInsideFolder(File folder, File file) throws java.io.IOException
    {
    String base = folder.getCanonicalPath();
    if(!base.endsWith(File.separator))
      base = base + File.separator;
    return file.getCanonicalPath().startsWith(base);
    }


  /**
   * Reads the whole file with one readFully sized by file.length() and decodes it with the
   * platform default charset; any error, including a missing file, gives "".
   */
  public static String loadTextFile(File file)
    {
    try
      {
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      byte[] bytes = new byte[(int) file.length()];
      in.readFully(bytes);
      in.close();
      return new String(bytes);
      } catch (Exception ex) { return ""; }
    }
  /**
   * Resolves filename relative to the profile folder.
   */
  public static String loadTextFile(String filename)
    {
    return loadTextFile(new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                                 File.separator + filename));
    }
  
  
  
  /**
   * Deletes a file relative to the profile folder; a missing file or any failure is silent.
   */
  public static void deleteFile(String filename)
    {
    try
      {
      File file = new File(System.getProperty("user.dir") + File.separator + VariableStore.profileLocation +
                           File.separator + filename);
      file.delete();
      } catch (Exception ex) {}
    }
  }

/*
 * Queues users for nick lookup and for reporting to a set of remote scripts under
 * VariableStore.scriptbase, and fetches or uploads wildcard lists. resolveUser and reportUser add
 * to two static queues, and two timers started when the class loads drain them: one every 5
 * seconds posts comma-joined gcom IDs to getFullNames.php and applies the nicks it gets back, the
 * other every 60 seconds posts IDs and nicks to reportUsers.php. Every change to a queue stores
 * its size in VariableStore.threadsIn or threadsOut and calls gcom.threadCountChanged. All HTTP
 * goes through getPage, which adds a reporter parameter holding the account login and returns null
 * on any exception.
 */
package com.bp.gccc;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ExternalResolver {

  /**
   * Users waiting for nick resolution; its monitor also guards writes to working.
   */
  private static Vector users = new Vector();
  /**
   * Users waiting to be reported; its monitor also guards writes to reporting.
   */
  private static Vector usersToReport = new Vector();
  
  /**
   * Set for the length of a resolve pass; a run that finds it already set does nothing.
   */
  private static boolean working = false;
  private static boolean reporting = false;

  static {
    
    // Created in the static initializer, so resolving begins once the class is loaded: first run
    // after 5000 ms, then every 5000 ms.
    Timer resolveTimer = new Timer();
    resolveTimer.schedule(
      new TimerTask() {
        public void run() {
          if (!working) {
            synchronized (users) {
              working = true;
            }
            // The IDs are copied into a comma list under the lock, and the HTTP call runs outside
            // it, so resolveUser callers are not blocked during the request; IDs 12 and 7 give
            // "12,7".
            StringBuffer sb = new StringBuffer();
            synchronized (users) {
              for (Iterator it = users.iterator(); it.hasNext();) {
                User u = (User) it.next();
                if (sb.length() > 0) {
                  sb.append(",");
                }
                sb.append(u.getGcomID());
              }
            }
            if (sb.length() > 0) {
              Hashtable parameters = new Hashtable();
              parameters.put("gcomid", sb.toString());
              // Passing a parameter table makes getPage send a POST.
              String response = getPage(VariableStore.scriptbase + "getFullNames.php", parameters);
              // A null response means the request failed; the queue is left as it is, so the same
              // users are sent again on the next run.
              if (response != null) {
                int idx = -1;
                synchronized (users) {
                  for (Iterator it = users.iterator(); it.hasNext();) {
                    User u = (User) it.next();
                    // Finds the line that starts with this whole ID; the nick is taken to be the
                    // word after the next space, so the line format is assumed to be "id nick
                    // ...".
                    idx = ("\n" + response).indexOf("\n" + u.getGcomID() + " ");
                    // Only users whose ID was in the sent list are removed, and users added after
                    // the snapshot stay queued. Wrapping both sides in commas prevents partial
                    // matches: ",12,7," contains ",7," but not ",1,". Removal does not depend on
                    // whether the response named the user.
                    if (("," + sb + ",").indexOf("," + u.getGcomID() + ",") >= 0) {
                      it.remove();
                    }
                    // The new queue size is published after each user is handled, not once per
                    // pass.
                    synchronized(VariableStore.threadsSync) {
                      try{
                      VariableStore.threadsIn = users.size();
                      VariableStore.gcom.threadCountChanged();
                      } catch (Exception ex){}  
                    }  
                    if (idx >= 0) {
                      // The nick starts after the space that follows the ID.
                      idx = response.indexOf(" ", idx) + 1;
                      // For response line "12 alice x", idx lands on 'a' and the nick runs to the
                      // next space, giving "alice".
                      String nick = response.substring(idx, response.indexOf(" ", idx)).trim();
                      String gcomID = u.getGcomID();
                      // A user with a negative ID has its gcom ID cleared while restore runs and
                      // put back afterwards; when restore returns false, create is called with the
                      // ID back in place.
                      if (u.getID() < 0) {
                        u.setNick(nick);
                        u.setGcomID(null);
                        if (!u.restore()) {                        
                          u.setGcomID(gcomID);
                          u.create();
                        } else {
                          u.setGcomID(gcomID);
                        }
                      } else {
                        u.setNick(nick);
                        u.setGcomID(gcomID);
                      }
                      // Only users found in the response are marked reported and valid.
                      u.setReported(true);
                      u.setValid(true);
                    }
                  }
                }  
              }              
            } else {
              // An empty ID list means the queue is empty, so clearing it and publishing zero
              // resets the counter.
              synchronized (users) {
                users.removeAllElements();
              }
              synchronized(VariableStore.threadsSync) {
                try{
                VariableStore.threadsIn = users.size();
                VariableStore.gcom.threadCountChanged();
                } catch (Exception ex){}  
              }  
            }
            synchronized (users) {
              working = false;
            }
          }
        }
      }, 5000, 5000);

    // Reporting starts once the class is loaded: first run after 60000 ms, then every 60000 ms.
    Timer reportTimer = new Timer();
    reportTimer.schedule(
        new TimerTask(){
          public void run() {
            if (!reporting) {
              synchronized (usersToReport) {
                reporting = true;
              }
              // The two lists use the same separator in the same order, so the entry at each
              // position belongs to the same user, e.g. ids "12,7" with nicks "alice,bob".
              StringBuffer nicks = new StringBuffer();
              StringBuffer ids = new StringBuffer();
              synchronized (usersToReport) {
                for (Iterator it = usersToReport.iterator(); it.hasNext();) {
                  User u = (User) it.next();
                  if (ids.length() > 0) {
                    ids.append(",");
                    nicks.append(",");
                  }
                  ids.append(u.getGcomID());
                  nicks.append(u.getNick());
                }
              }
              if (ids.length() > 0) {
                try {
                  Hashtable parameters = new Hashtable();
                  parameters.put("ids", ids.toString());
                  parameters.put("nicks", nicks.toString());
                  String response = getPage(VariableStore.scriptbase + "reportUsers.php", parameters);
                  if (response != null) {
                    response = response.toLowerCase();
                    // Iterates and removes holding the usersToReport lock, as reportUser adds
                    // users under it.
                    synchronized (usersToReport) {
                    for (Iterator it = usersToReport.iterator(); it.hasNext();) {
                      User u = (User) it.next();
                      // A nick matches when it appears anywhere in the lowercased response, even
                      // inside a longer word. Unmatched users stay queued for the next run.
                      if (response.indexOf(u.getNick().toLowerCase()) >= 0) {
                        u.setReported(true);
                        it.remove();
                      }
                    }
                    }
                  } else {
                    // Unlike the resolve timer, a failed request drops every queued report instead
                    // of retrying it.
                    synchronized (usersToReport) {
                      usersToReport.removeAllElements();
                    }
                  }
                } catch (Exception ex){
                  ex.printStackTrace();
                  synchronized (usersToReport) {
                    usersToReport.removeAllElements();
                  }
                }
                  // threadsOut is refreshed only after a pass that had something to send.
                  synchronized(VariableStore.threadsSync) {
                    try{
                    VariableStore.threadsOut= usersToReport.size();
                    VariableStore.gcom.threadCountChanged();
                    } catch (Exception ex){}  
                  }  
              }
              synchronized (usersToReport) {
                reporting = false;
              }
            }
          }
        }, 60000, 60000);
    
  }
  
  /**
   * Sends two GET requests. The second response is parsed for labels followed by a value that ends
   * at the next space; the added numbers are the label lengths (12, 9, 13). "externalid: 42
   * blocked: 0 contributor: 1 " gives external ID 42, not denied, contributor. A null response
   * throws inside the try, which is caught and printed, leaving the user's fields unchanged.
   */
  public static void updateGcccUser(User user) {
    if (VariableStore.scriptbase != null) {
      try {      
        getPage(VariableStore.scriptbase + "reportGcccUser.php?gcomid=" + user.getGcomID(), null);
        String result = getPage(VariableStore.scriptbase + "getUser.php?gcomid=" + user.getGcomID(), null);
        int idx = result.indexOf("externalid: ") + 12;
        user.setExternalID(Integer.parseInt(result.substring(idx, result.indexOf(" ", idx)).trim()));
        idx = result.indexOf("blocked: ") + 9;
        user.setDenied(result.substring(idx, result.indexOf(" ", idx)).trim().equals("1"));
        idx = result.indexOf("contributor: ") + 13;
        user.setContributor(result.substring(idx, result.indexOf(" ", idx)).trim().equals("1"));
      } catch(Exception ex){
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * The user is queued under both locks, taking usersToReport first. There is no duplicate check,
   * so adding a user twice queues it twice.
   */
  public static void reportUser(User user) {
    if (VariableStore.scriptbase != null) {
      synchronized (usersToReport) {
        synchronized(VariableStore.threadsSync) {
          try{
            usersToReport.addElement(user);
            VariableStore.threadsOut= usersToReport.size();
            VariableStore.gcom.threadCountChanged();
          } catch (Exception ex){}  
        }  
      }
    }
  }
  
  /**
   * Sends a GET and turns each non-blank line, trimmed, into one element. When scriptbase is unset
   * or the request fails, the vector comes back empty.
   */
  public static Vector downloadWildcards(int type, boolean deleted) {
    Vector v = new Vector();
    if (VariableStore.scriptbase != null) {
      try {      
        String results = getPage(VariableStore.scriptbase + "getList.php?type=" + type + "&deleted=" + (deleted ? "1" : "0"), null);
        BufferedReader reader = new BufferedReader(new StringReader(results));
        String line = null;
        while ((line = reader.readLine()) != null) {
          if (line.trim().length() > 0) {
            v.addElement(line.trim());
          }
        }
        reader.close();
      } catch(Exception ex){
        ex.printStackTrace();
      }
    }
    return v;
  }

  public static boolean uploadWildcards(Vector list, int type) {
    // Returns false when no scriptbase is set.
    if (VariableStore.scriptbase == null) return false;    
    try {
      StringBuffer sb = new StringBuffer();
      // Entries containing "file:" anywhere are left out; the rest are joined with newlines.
      for (Iterator it = list.iterator(); it.hasNext();){
        String item = (String) it.next();
        if (item.indexOf("file:") < 0) {
          if (sb.length() > 0) sb.append("\n");
          sb.append(item);
        }
      }
      Hashtable parameters = new Hashtable();
      parameters.put("type", Integer.toString(type));
      // Uses the external ID that updateGcccUser stores on the local user.
      parameters.put("userid", Integer.toString(VariableStore.myself.getExternalID()));
      parameters.put("value", sb.toString());
      // The response is ignored, so true is returned even when getPage yields null.
      getPage(VariableStore.scriptbase + "uploadWildcards.php", parameters);
    } catch(Exception ex){
      ex.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * A non-null parameter table makes the request a form POST whose body holds each parameter
   * URL-encoded in UTF-8, in Hashtable order, plus reporter. The reporter is also added to the
   * query string in both modes, with '&' when the URL already has a '?' (e.g.
   * "getUser.php?gcomid=5&reporter=...") and '?' otherwise.
   */
  private static String getPage(String urlString, Hashtable parameters){
    try {
      boolean isPost = parameters != null;
      StringBuffer content = null;
      if (isPost){
        content = new StringBuffer();
        for (Iterator it = parameters.keySet().iterator(); it.hasNext();) {
          String key = (String) it.next();
          if (content.length() > 0) content.append("&");
          content.append(key + "=" + URLEncoder.encode((String) parameters.get(key), "UTF-8"));
        }
        if (content.length()>0) content.append("&");
        content.append("reporter=" + URLEncoder.encode(VariableStore.account.getLogin(), "UTF-8"));          
      }
      URL url = new URL(urlString 
                         + (urlString.indexOf("?") > 0 ? "&" : "?") 
                             + "reporter=" + URLEncoder.encode(VariableStore.account.getLogin(), "UTF-8"));
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setDoInput(true);
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestProperty("User-Agent", "gccc");      
      if (isPost){
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");        
        DataOutputStream postStream = new DataOutputStream(con.getOutputStream());     
        postStream.writeBytes(content.toString());
        postStream.flush();
        postStream.close();
      }
      // InputStreamReader decodes with the platform default charset.
      BufferedReader in = new BufferedReader(
          new InputStreamReader(con.getInputStream()));
      StringBuffer sb = new StringBuffer();
      String line;
      while ((line = in.readLine()) != null) {
          // Every line is re-terminated with "\n", so a non-empty body ends in a newline; the
          // resolver's search for "\n" + id + " " depends on these line breaks.
          sb.append(line + "\n");
      }
      in.close();
      System.out.println("requesting: " + urlString + " content: " + content);
      System.out.println("response: " + sb.toString());
      return sb.toString();
    } catch(Exception ex){
      ex.printStackTrace();
      System.out.println("returning NULL for request: " + urlString);
      return null;
    }
  }
  
  /**
   * Queues the user for the 5-second resolve timer; nothing is queued when scriptbase is unset.
   */
  public static void resolveUser(User user){
    if (VariableStore.scriptbase != null) {
      synchronized (users){
        synchronized(VariableStore.threadsSync) {
          try{
            users.addElement(user);
            VariableStore.threadsIn = users.size();
            VariableStore.gcom.threadCountChanged();
          } catch (Exception ex){}  
        }  
      }
    }
  }

  
}

/*
 * Database record of one private chat for a user, kept in tbl_chats through the connection
 * supplied by DBObject. create inserts a row and learns its generated chat_id. store then rewrites
 * only that row's conversation, so it needs a chat_id from create or from the four-argument
 * constructor. restore and remove do no database work. Failures print a trace, save the message in
 * dbError and return false.
 */
package com.bp.gccc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a private chat conversation in HSQLDB
 */

public class ChatLog
    extends DBObject
{
  private int user_id;
  /**
   * -1 marks a log with no row yet; store refuses to run while it is negative.
   */
  private int chat_id = -1;
  private Date timestamp;
  private String conversation;
  /**
   * Shared by all instances; toString formats the timestamp as day/month/year hours:minutes, or
   * returns "no date" when none is set.
   */
  private static SimpleDateFormat df = new SimpleDateFormat(
      "dd/MM/yyyy HH:mm");


  public ChatLog(int user_id, Date timestamp, String conversation)
  {
    // Leaves chat_id at -1, so create must run before store.
    this(-1, user_id, timestamp, conversation);
  }

  public ChatLog(int user_id)
  {
    this(-1, user_id, null, null);
  }

  public ChatLog(int chat_id, int user_id, Date timestamp, String conversation)
  {
    this.chat_id = chat_id;
    this.user_id = user_id;
    this.timestamp = timestamp;
    this.conversation = conversation;
  }

  public void setConversation(String conversation)
  {
    this.conversation = conversation;
  }

  public String getConversation()
  {
    return conversation;
  }

  public String toString()
  {
    return ( (timestamp != null) ? df.format(timestamp) : "no date");
  }

  public Date getTimestamp()
  {
    return timestamp;
  }

  public boolean store()
  {

    boolean success = true;
    if (chat_id < 0) {
      System.out.println("ERROR storing chat log - no valid chat_id");

      return false;

    }
    try {
      Connection con = getConnection();

      // Only the conversation column is written; the row's user_id stays as it was.
      PreparedStatement prep = con.prepareStatement(
          "update tbl_chats set conversation=? where chat_id=?");
      prep.setString(1, conversation);
      prep.setInt(2, chat_id);

      prep.executeUpdate();
      prep.close();
      con.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      dbError = ex.getMessage();
      success = false;
    }

    return success;
  }

  /**
   * Returns true without reading anything; the object keeps whatever its constructor set.
   */
  public boolean restore()
  {
    return true;
  }

  public boolean create()
  {
    boolean success = true;
    try {
      Connection con = getConnection();

      PreparedStatement prep = con.prepareStatement(
          "insert into tbl_chats (user_id, conversation) values (?,?)");
      prep.setInt(1, user_id);
      prep.setString(2, conversation);


      prep.executeUpdate();
      prep.close();

      // now we have to get the id in the row at creation: the last one this connection inserted
      Statement stmt = con.createStatement();
      // Must run on the same connection as the insert and before con.close(). If no row comes
      // back, chat_id stays -1.
      ResultSet rs = stmt.executeQuery("CALL IDENTITY()");
      if (rs.next()) {
        chat_id = rs.getInt(1);
      }
      rs.close();
      stmt.close();

      con.close();
    }
    catch (Exception ex) {
      System.err.println("creating chatlog for user: " + user_id);
      ex.printStackTrace();
      dbError = ex.getMessage();
      success = false;
    }

    return success;
  }

  public boolean remove()
  {
    return true;
  }
}

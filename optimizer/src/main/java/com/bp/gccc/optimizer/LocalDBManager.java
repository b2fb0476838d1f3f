/*
 * Migrates a profile's data from the old Derby database to a new HSQLDB database through
 * ConnectionManager. upgradeDatabase drives the run: it recreates the new tables, suffixes every
 * photo folder with "old", then repeatedly asks getFullUsers for the next batch of old users,
 * creating each one, copying its chat logs and renaming photo folders to new IDs. After the last
 * batch it copies lists and settings, deletes photo folders still marked "old", shuts Derby down
 * and deletes the old database directory. getFullUsers keeps its position in currentUserID and
 * logs through the logger that upgradeDatabase sets, so it relies on that call order.
 */
package com.bp.gccc.optimizer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalDBManager {
	
	/**
	 * WILDCARDS_* together with FAVOURITES, HIGHLIGHTS and ACTIONS form one numbering from 1 to 6,
	 * so no two of these codes collide.
	 */
	public static final int WILDCARDS_NICK = 1;
	public static final int WILDCARDS_BIO = 2;
	public static final int WILDCARDS_MESSAGE = 3;
	
	public static final int FAVOURITES = 4;
	public static final int HIGHLIGHTS = 5;
	public static final int ACTIONS = 6;
	
	/**
	 * USERS_* values run 0 to 4 and index user_filter, e.g. USERS_FRIENDS (2) gives "Friends".
	 */
	public static final int USERS_ALL = 0;
	public static final int USERS_PHOTO = 1;
	public static final int USERS_FRIENDS = 2;
	public static final int USERS_BLOCKED = 3;
	public static final int USERS_LOG = 4;
	
	public static final String[] user_filter = {"All", "With Photo" , "Friends", "Blocked", "With Log"};
	
	/**
	 * ROLE_* values run 1 to 5 and index roles, whose slot 0 is an empty label; e.g.
	 * ROLE_VERSATILE_TOP (4) gives "Versatile/Top".
	 */
	public static final int ROLE_TOP = 1;
	public static final int ROLE_BOTTOM = 2;
	public static final int ROLE_VERSATILE = 3;
	public static final int ROLE_VERSATILE_TOP = 4;
	public static final int ROLE_VERSATILE_BOTTOM = 5;
	
	public static final String[] roles = {"", "Top", "Bottom", "Versatile", "Versatile/Top", "Versatile/Bottom"};

	private ConnectionManager mgr;
	/**
	 * HSQLDB connection taken from mgr in the constructor and used for every write to the new
	 * database.
	 */
	private Connection con;
	private StatusUpdate status;
	private String profile;
	/**
	 * Null until upgradeDatabase assigns it; getFullUsers and each User it builds log through it.
	 */
	private Logger logger;
	/**
	 * Lowest old user_id the next getFullUsers batch may start at; starts at 0 and only moves
	 * forward.
	 */
	private int currentUserID;
	
	
	/**
	 * The new-database connection is opened (or reused) at once, so a failure to connect surfaces
	 * as an exception from this constructor.
	 */
	public LocalDBManager(ConnectionManager mgr, StatusUpdate status, String profile) throws Exception {
		 this.mgr = mgr;
		 this.status = status;
		 this.profile = profile;
		 this.currentUserID = 0;
	     //open the connection
		 con = mgr.getConnection();
	}
	
	/**
	 * The logger is stored first because getFullUsers needs it. Errors in single chat rows, list
	 * items, settings or photo folders are logged and skipped, while a failure creating tables
	 * ends the JVM.
	 */
	public void upgradeDatabase(Logger logger) throws Exception {
		this.logger = logger;
		
		status.setStatus("creating tables in new database");
		logger.log(Level.INFO, "creating tables in new database");
		
		createTables();
		
		status.setStatus("retrieving users from old database");
		logger.log(Level.INFO, "retrieving users from old database");
		int count = 0;
		int totalUsers = 0;
		
		Connection oldCon = mgr.getOldConnection();
		
		//rename photo folders to preserve them (a profile without photos gets an empty folder)
		new File(System.getProperty("user.dir")+File.separator + profile + File.separator +"photos").mkdir();
		// Every existing folder is renamed by appending "old" to its path, e.g. photos/42 becomes
		// photos/42old, marking it as not yet migrated.
		File[] photos = (new File(System.getProperty("user.dir")+File.separator + profile + File.separator +"photos")).listFiles();
		logger.log(Level.INFO, "number of user folders in photos directory: " + photos.length + ". renaming to .old");
		for(int i=0;i<photos.length;i++){
			photos[i].renameTo(new File(photos[i].getAbsolutePath() + "old"));
		}
		
		Vector users = getFullUsers();
		// getFullUsers returns null for an empty batch, which happens once no user is left.
		while(users != null){
			logger.log(Level.INFO, users.size() + " users found in old database");
			totalUsers += users.size();
			// Each user is created in the new database before its chats are copied, because
			// tbl_chats has a foreign key to tbl_users.
			for(int i=0;i<users.size();i++){
				User u = (User)users.elementAt(i);
				count ++;
				status.setStatus("inserting (" + count + ") "+ u.getNick() +" into new database");
				u.create();
				logger.log(Level.INFO, u.getNick() + " inserted into new database - processing chat logs!");
				Statement oldStmt = oldCon.createStatement();
				
				// Chat rows are read per user by its old ID; one prepared insert is reused for all
				// of that user's rows.
				ResultSet rs = oldStmt.executeQuery("select * from tbl_chats where user_id="+u.getOldID());
				PreparedStatement prep = con.prepareStatement("insert into tbl_chats(user_id, chat_date, conversation) values(?,?,?)");
				while(rs.next()){
					int userID = rs.getInt("user_id");
					// A failing row is logged and skipped so the remaining conversations still
					// copy.
					try {
						status.setStatus("copying conversation log for user "+ u.getNick());
						logger.log(Level.INFO, "copying conversation log for user id: "+ u.getNick());
						Timestamp date = rs.getTimestamp("chat_date");
						String conversation = rs.getString("conversation");
						
						// The old user_id is mapped to the new one within the current batch; -1
						// means no match and the row is dropped.
						userID = this.getNewID(userID, users);
						
						if(userID >= 0){
							prep.setInt(1, userID);
							prep.setTimestamp(2,date);
							prep.setString(3,conversation);
							prep.executeUpdate();
						}
					}
					catch(Exception ex){
						logger.log(Level.INFO, "error copying log for userID: "+ u.getNick(), ex);
						ex.printStackTrace();
					}
				}
				rs.close();
				prep.close();
				oldStmt.close();
				logger.log(Level.INFO, "conversation logs copied for "+ u.getNick());
			} //end for users in list
						
			// The folder list is read again because earlier batches have already renamed some
			// folders.
			logger.log(Level.INFO, "migrating photos for users");
			//rename photos
			photos = (new File(System.getProperty("user.dir")+File.separator + profile + File.separator +"photos")).listFiles();
			
			for(int i=0;i<photos.length;i++){
				try {
					// Only names with "old" after at least one character qualify; e.g. 42old
					// parses to 42, and if getNewID maps it to 7 the folder becomes photos/7.
					// Folders whose user is in a later batch keep the suffix until then, and a
					// prefix that does not parse throws and is logged.
					if(photos[i].getName().indexOf("old")>0){
						int id = Integer.parseInt(photos[i].getName().substring(0,photos[i].getName().indexOf("old")));
						id = this.getNewID(id, users);
						if(id >= 0){
							String newName = photos[i].getParent() + File.separator + id + "";
							System.out.println("old: "+ photos[i].getName() +" new: "+newName);
							logger.log(Level.INFO, "renaming photo folder. old: "+ photos[i].getName() +" new: "+newName);
							photos[i].renameTo(new File(newName));
						}
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
					logger.log(Level.INFO, "Error renaming photo folder " + photos[i].getAbsolutePath(), ex);
				}
			} 
			
			// Fetches the next id range; null ends the loop.
			users = getFullUsers();
		}//end while there are users
		logger.log(Level.INFO, "total number of users migrated: " + totalUsers);
		logger.log(Level.INFO, "all users inserted into new database - processing chat logs!");
		Statement oldStmt = oldCon.createStatement();
		
		
		// Lists and settings carry no user ids, so they are copied once after all users with
		// values unchanged. An exception stops the rest of the list copy.
		ResultSet rs = oldStmt.executeQuery("select * from tbl_lists");
		PreparedStatement prep = con.prepareStatement("insert into tbl_lists(type, value) values(?,?)");
		try {
		
			while(rs.next()){
					int type = rs.getInt("type");
					String value = rs.getString("value");
					status.setStatus("copying list item "+ value);
					logger.log(Level.INFO, "copying list item: "+ value);
					prep.setInt(1, type);
					prep.setString(2,value);
					prep.executeUpdate();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.INFO, "error copying list item", ex);
		}
		
		
		prep.close();
		rs.close();
		
		// oldStmt is reused for the settings query; under JDBC, running a new query on a Statement
		// closes its previous result set.
		logger.log(Level.INFO, "finished copying lists - processing settings");
		//settings
		rs = oldStmt.executeQuery("select * from tbl_settings");
		prep = con.prepareStatement("insert into tbl_settings(setting, value) values(?,?)");
		try {
		
			while(rs.next()){
					String setting = rs.getString("setting");
					String value = rs.getString("value");
					logger.log(Level.INFO, "copying setting: "+ setting );
					status.setStatus("copying setting "+ setting);
					prep.setString(1, setting);
					prep.setString(2,value);
					prep.executeUpdate();
			}
			
			rs.close();
			prep.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.INFO, "Error copying settings", ex);
		}
		oldStmt.close();
		
		logger.log(Level.INFO, "finished database processing - deleting photos for non-existing users");
		//delete photos for which there is no valid user
		photos = (new File(System.getProperty("user.dir")+File.separator + profile + File.separator +"photos")).listFiles();
		// Any folder still ending in "old" belonged to an old id that no migrated user matched, so
		// it is deleted with its contents.
		for(int i=0;i<photos.length;i++){
			if(photos[i].getName().endsWith("old")){
				logger.log(Level.INFO, "deleting photo folder: "+ photos[i].getAbsolutePath());
				deleteDir(photos[i]);
			}
		}
		
		// Derby is shut down before its directory is deleted; the deleteDir result is not checked.
		try {
			//shutdown database
			mgr.closeOldDatabase();
			deleteDir(new File(System.getProperty("user.dir")+File.separator + profile + File.separator +"database"));
		}
		catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.INFO, "error closing/deleting old database", ex);
		}
		logger.log(Level.INFO, "migration complete");
		status.setStatus(totalUsers + " users migrated to new database");
	}
	
	//deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.

    public static boolean deleteDir(File dir){
	     // A plain file skips the loop and is deleted directly; for a directory every child is
	     // removed first, depth first, since delete only succeeds on an empty directory.
	     if (dir.isDirectory()){
	         String[] children = dir.list();
	         for (int i=0; i<children.length; i++){
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success){
	               return false;
	            }
	         }
	     }
	     // The directory is now empty so delete it
	     return dir.delete();
	}
	
	/* Maps an old user_id to the new user_id of the migrated user,
	 * or -1 if no user in the list has that old id.
	 */
	private int getNewID(int oldID, Vector users) throws Exception{
		// Linear search over the current batch only, so ids of users from earlier batches are not
		// found; e.g. old 42 returns getID() of the User whose getOldID() is 42.
		Iterator it = users.iterator();
		while(it.hasNext()){
			User u = (User)it.next();
			if(u.getOldID() == oldID){
				return u.getID();
			}
		}
		return -1;
	}
	
	/**
	 * Runs HSQLDB's SHUTDOWN COMPACT on the given connection, which closes that database, so the
	 * connection cannot be used afterward; any exception yields false.
	 */
	public static boolean compactDatabase(Connection con){
		try {
			System.out.println("compacting storage");
			con.createStatement().executeUpdate("SHUTDOWN COMPACT");
			System.out.println("compacted");
			
			
			return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	
	/**********************************************
	 *  Drops and recreates the tables tbl_users,
	 * tbl_chats, tbl_lists and tbl_settings
	 * in the new database; exits on failure.
	 */
	private boolean createTables(){
		boolean success = false;
		
		try {
			Statement stmt = con.createStatement();
			
			// Each drop has its own try so a table that does not exist does not stop the others.
			try { stmt.executeUpdate("DROP TABLE tbl_users;"); } catch (Exception e) {}
			try { stmt.executeUpdate("DROP TABLE tbl_chats;"); } catch (Exception e) {}
			try { stmt.executeUpdate("DROP TABLE tbl_lists;"); } catch (Exception e) {}
			try { stmt.executeUpdate("DROP TABLE tbl_settings;"); } catch (Exception e) {}
				
			// VARCHAR_IGNORECASE columns compare case-insensitively in HSQLDB, so the unique nicks
			// index below rejects two nicks differing only by case. user_id is an identity that
			// also accepts explicit values.
			String sql = "CREATE TABLE tbl_users (" +
					"user_id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +  
			"nick VARCHAR_IGNORECASE (40), gcom_id VARCHAR_IGNORECASE (30), valid SMALLINT DEFAULT 0, name VARCHAR_IGNORECASE(200)," +
			"location VARCHAR_IGNORECASE(300), ethnicity VARCHAR_IGNORECASE(100), occupation VARCHAR_IGNORECASE(200)," +
			"height VARCHAR_IGNORECASE(100), weight VARCHAR_IGNORECASE(100), size VARCHAR_IGNORECASE(100), year_born INT, role INT, interests VARCHAR_IGNORECASE(1000), " +
			"comment VARCHAR_IGNORECASE(1000)," +
			"phone VARCHAR_IGNORECASE(100), email VARCHAR_IGNORECASE(200), icq VARCHAR_IGNORECASE(100), msn VARCHAR_IGNORECASE(100), aol VARCHAR_IGNORECASE(100)," +
			"yahoo VARCHAR_IGNORECASE(100), bio VARCHAR_IGNORECASE(500), channel VARCHAR_IGNORECASE(200), image_name VARCHAR_IGNORECASE(100), image BINARY, " +
			"last_seen TIMESTAMP DEFAULT CURRENT_TIMESTAMP, blocked SMALLINT DEFAULT 0," +
			"friend SMALLINT DEFAULT 0, reported SMALLINT DEFAULT 0, allowed SMALLINT DEFAULT 0, perm_blocked SMALLINT DEFAULT 0," +
			"date_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
			System.out.println(sql);
				stmt.executeUpdate(sql);	
									
				sql = "CREATE UNIQUE INDEX nicks ON tbl_users (nick)";
				stmt.executeUpdate(sql);
				
				sql = "CREATE INDEX gcomids ON tbl_users (gcom_id)";
				stmt.executeUpdate(sql);
				
				// ON DELETE CASCADE removes a user's chats when that user's row is deleted.
				sql = "CREATE TABLE tbl_chats (chat_id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +
						"user_id INT, chat_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, conversation LONGVARCHAR," +
						"CONSTRAINT chatForeignKey FOREIGN KEY (user_id) REFERENCES tbl_users (user_id) ON DELETE CASCADE)";
								
				stmt.executeUpdate(sql);
				
				sql = "CREATE INDEX userid_chat ON tbl_chats (user_id)";
				stmt.executeUpdate(sql);
				
				sql = "CREATE TABLE tbl_lists (type INT,value LONGVARCHAR)";
					
				stmt.executeUpdate(sql);
				
				sql = "CREATE TABLE tbl_settings (setting VARCHAR_IGNORECASE(200),value LONGVARCHAR)";
				
				stmt.executeUpdate(sql);
				
				stmt.close();
								
				System.out.println("tables created");
	
				success = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
			System.exit(0);
		}
		// Only reached with success true, since any failure exits before this point.
		return success;
	}
	
	/**
	 * Reads the next batch of up to 101 consecutive old ids (e.g. cursor 0 with smallest id 5
	 * reads 5 to 105 and moves the cursor to 106) and builds a User per row with copied profile
	 * fields. Returns null for an empty batch, which ends the loop in upgradeDatabase.
	 */
	public Vector getFullUsers(){
		Vector users = new Vector();
		
		try {
			Statement stmt = mgr.getOldConnection().createStatement();
			
			// A batch starts at the next id in use, so a gap of unused ids does not end the
			// migration.
			PreparedStatement next = mgr.getOldConnection().prepareStatement("select MIN(user_id) from tbl_users where user_id >= ?");
			next.setInt(1, currentUserID);
			ResultSet first = next.executeQuery();
			// If no id is at or above the cursor, MIN returns SQL NULL and the cursor stays, so
			// the range query finds no rows.
			if (first.next() && first.getObject(1) != null) currentUserID = first.getInt(1);
			first.close();
			next.close();
			String sql = "select * from tbl_users where user_id between " + currentUserID + " and " + (currentUserID+100);
			currentUserID += 101;
			ResultSet rs  = stmt.executeQuery(sql);
			
			while(rs.next()){
				
				// Each User is constructed with the old database's user_id.
				User u = new User(mgr, rs.getInt("user_id"));
				u.setLogger(logger);
					
				u.setUpdate(false);
				
				u.setNick(rs.getString("nick"));
				u.setName(rs.getString("name"));
				u.setLocation(rs.getString("location"));
				u.setEthnicity(rs.getString("ethnicity"));
				u.setOccupation(rs.getString("occupation"));
				u.setHeight(rs.getString("height"));
				u.setWeight(rs.getString("weight"));
				u.setSize(rs.getString("size"));
				u.setYearBorn(rs.getInt("year_born"));
				u.setInterests(rs.getString("interests"));
				u.setComment(rs.getString("comment"));
				u.setPhone(rs.getString("phone"));
				u.setEmail(rs.getString("email"));
				u.setIcq(rs.getString("icq"));
				u.setMsn(rs.getString("msn"));
				u.setAol(rs.getString("aol"));
				u.setYahoo(rs.getString("yahoo"));
				u.setBio(rs.getString("bio"));
				String channel = rs.getString("channel");
				String imageName = rs.getString("image_name");
				u.setImage(imageName);
				u.setLastSeen(rs.getTimestamp("last_seen"));
				u.setBlocked(rs.getBoolean("blocked"));
				u.setFriend(rs.getBoolean("friend"));
				u.setReported(rs.getBoolean("reported"));
				
				// A failure reading allowed is swallowed so the user is still added to the batch.
				try {
					u.setAllowed(rs.getBoolean("allowed"));
				}
				catch(Exception ex){}
				
				u.setDateCreated(rs.getTimestamp("date_created"));
				
				u.setUpdate(true);
				
				logger.log(Level.INFO, "reading from old db: "+ u.getOldID() +", "+ u.getNick() +" isFriend: "+ u.isFriend() + " isFriend[db]: "+ rs.getBoolean("friend"));
				
				users.addElement(u);
			}
			
			rs.close();
			stmt.close();
			rs = null;
			stmt = null;
			sql = null;
		}
		catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.INFO, "ERROR reading old users", ex);
		}
		System.out.println("returning "+users.size()+" users");
		if(users.size() > 0){
			return users;
		}
		else return null;
	}
	
}

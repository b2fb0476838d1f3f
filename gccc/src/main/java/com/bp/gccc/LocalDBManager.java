/*
 * Keeps the application's local SQL database. It builds or upgrades the schema on a background
 * thread, stores settings and typed string lists, and loads users and chat logs into User and
 * ChatLog objects. initDatabase starts a thread that probes tbl_users, adds the perm_blocked
 * column when it is missing, and rebuilds all four tables with default settings when the probe
 * fails. waitForInit joins that thread and reports the shared databaseInitialized flag, so it only
 * means something after initDatabase has run. Most other methods open their own connection from
 * ConnectionManager, close it on the normal path, and print any exception instead of throwing it,
 * then return an empty, partial, false or null result.
 */
package com.bp.gccc;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class LocalDBManager {
    /**
     * Filter codes for getUsers and getFullUsers. Each value lines up by position with a label in
     * user_filter, e.g. USERS_BLOCKED = 3 matches "Blocked".
     */
    public static final int USERS_ALL = 0;
	public static final int USERS_PHOTO = 1;
    public static final int USERS_FRIENDS = 2;
    public static final int USERS_BLOCKED = 3;
    public static final int USERS_LOG = 4;
    
    /**
     * These codes are numbered from 1, and FAVOURITES = 4 continues straight on from
     * WILDCARDS_MESSAGE = 3, so these six values are all distinct.
     */
    public static final int WILDCARDS_NICK = 1;
    public static final int WILDCARDS_BIO = 2;
    public static final int WILDCARDS_MESSAGE = 3;

	public static final int FAVOURITES = 4;
	public static final int HIGHLIGHTS = 5;
	public static final int ACTIONS = 6;

	/**
	 * The labels line up by position with the USERS_ constants 0 through 4, so a new filter needs
	 * its label at the matching index.
	 */
	public static final String[] user_filter = { "All", "With Photo", "Friends", "Blocked",
        "With Log" };

    /**
     * Role codes start at 1 because index 0 of roles holds an empty label, so ROLE_VERSATILE_TOP =
     * 4 lines up with "Versatile/Top".
     */
    public static final int ROLE_TOP = 1;
    public static final int ROLE_BOTTOM = 2;
    public static final int ROLE_VERSATILE = 3;
    public static final int ROLE_VERSATILE_TOP = 4;
    public static final int ROLE_VERSATILE_BOTTOM = 5;

    public static final String[] roles = { "", "Top", "Bottom", "Versatile", "Versatile/Top",
    "Versatile/Bottom" };

    /**
     * Written by the init thread and read by waitForInit after join; the join makes the thread's
     * last write visible without volatile.
     */
    private static boolean databaseInitialized = false;
    /**
     * Null until initDatabase runs, and replaced by a new thread on each call to it.
     */
    private static Thread initThread;

    /**
     * Blocks until the init thread ends, then returns the flag it left. If initDatabase was never
     * called, join on the null field throws; the catch prints it and false is returned. An
     * interrupt while waiting also returns false.
     */
    public static boolean waitForInit() {
        try {
            initThread.join();
            return databaseInitialized;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns at once, because the schema work runs on initThread. Callers that need the tables
     * must call waitForInit first.
     */
    public static void initDatabase() {
        System.out.println("initDatabase()");
        initThread = new Thread(new Runnable() {
            public void run() {
                // Assume the best case, unset if necessary.
                databaseInitialized = true;
                try {
                    Connection con;
                    System.out.println("requesting connection");
                    con = ConnectionManager.getConnection();
                    boolean tableFound = false;
                    try {
                        Statement stmt = con.createStatement();
                        // Any failure here jumps to the catch below, which drops and recreates
                        // every table only when tbl_users was not found.
                        ResultSet rs = stmt.executeQuery("select MAX(user_id) from tbl_users");
                        // This may seem to be a useless statement, but I need it
                        // here, just as a way to see whether the table is already there.
                        rs.next();
                        tableFound = true;
                        rs.close();
                        stmt.close();
                        stmt = null;
                        rs = null;

                        DatabaseMetaData metadata = con.getMetaData();
                        boolean addField = true;
                        // The name is given in uppercase because unquoted identifiers such as
                        // tbl_users are stored uppercased in the catalog. The "%" pattern matches
                        // every column.
                        ResultSet cols = metadata.getColumns(null, null, "TBL_USERS", "%");
                        // Test for the perm_blocked data field
                        while ( cols.next() ) {
                            // Compared in lowercase so the match holds whatever case the catalog
                            // reports.
                            if( cols.getString( "COLUMN_NAME" ).toLowerCase().equals("perm_blocked")) {
                                addField = false;
                            }
                        }
                        cols.close();
                        // Add the boolean field
                        if ( addField ) {
                            stmt = con.createStatement();
                            // Existing rows take the default 0. The column is placed before
                            // date_created, which is the same order createTables uses.
                            stmt.executeUpdate("alter table tbl_users add column perm_blocked SMALLINT DEFAULT 0 before date_created");
                            stmt.close();
                            System.out.println("PERM_BLOCKED FIELD ADDED TO DB!");
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // Default settings are only written when the tables were just rebuilt, so
                        // existing settings are never replaced here. An error with the tables in
                        // place (a failed upgrade, say) keeps them and their data.
                        if (!tableFound && createTables(con))
                            addDefaultSettings();
                        else
                            databaseInitialized = false;
                    }
                    System.out.println("connection received");
                    // Reached on both paths of the inner try, since its catch does not rethrow.
                    con.close();
                    con = null;
                    // This overwrites the false set above, so kept tables or a failed rebuild
                    // still report success; in practice createTables exits the program rather
                    // than returning false.
                    databaseInitialized = true;
                }
                catch(Exception ex) {
                    // Reached when getConnection or the close fails. This is the only path that
                    // leaves databaseInitialized false, because the inner paths end by setting it
                    // true.
                    ex.printStackTrace();
                    databaseInitialized = false;
                }
            }
        });
        initThread.start();

    }

    /**
     * Its result depends only on whether a connection can be opened and closed. Between those
     * steps it prints progress lines and runs no statement.
     */
    public static boolean compactDatabase() {
        try {
            System.out.println("cleaning up database and compacting storage");
            Connection con = ConnectionManager.getConnection();
            System.out.println("deleting users");

            System.out.println("deleting more users");

            System.out.println("compacting");

            System.out.println("compacted");
            con.close();
            con = null;
            return true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

	public static void closeDatabase() {
		try {
			Connection con = ConnectionManager.getConnection();
			// SHUTDOWN is sent as plain SQL on a new connection. The SQLException catch must stay
			// before the general one, which takes every other failure.
			con.createStatement().execute("SHUTDOWN");
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("could not connect");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("JDBC driver not found for DERBY");
		}
	}

	/**
	 * Logs come back newest first. Each ChatLog gets the userID argument rather than a value read
	 * from the row. An error partway through returns the logs read so far.
	 */
	public static Vector getLogs(int userID) {
		Vector chats = new Vector();
		try {
			Connection con = ConnectionManager.getConnection();
			Statement stmt = con.createStatement();
			// userID is an int, so concatenating it into the SQL can only add digits and a sign.
			ResultSet rs = stmt.executeQuery("select * from tbl_chats where user_id=" + userID +
					" order by chat_date desc");
			while (rs.next()) {
                chats.addElement(new ChatLog(rs.getInt("chat_id"), userID, rs.getTimestamp("chat_date"), rs.getString("conversation")));
			}
			rs.close();
			stmt.close();
			con.close();
			rs = null;
			stmt = null;
			con = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return chats;
	}

	/**
	 * An empty Vector is returned on error or when no rows match.
	 */
	public static Vector getList(int type) {
		Vector v = new Vector();
        try {
            Connection con = ConnectionManager.getConnection();
            Statement stmt = con.createStatement();
            // There is no order by, so values come back in whatever order the database gives, and
            // duplicate values are all returned.
            ResultSet rs = stmt.executeQuery("select value from tbl_lists where type=" + type);
            while (rs.next()) {
                v.addElement(rs.getString(1));
            }
            rs.close();
            stmt.close();
            con.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Replaces every row of the given type with the list's items, in iteration order. An empty
	 * list just clears that type. A non-String element throws ClassCastException into the catch,
	 * and the method returns false.
	 */
	public static boolean setList(Vector list, int type) {
        try {
            Connection con = ConnectionManager.getConnection();
            PreparedStatement prep = con.prepareStatement("insert into tbl_lists (type, value) values (?,?)");
            Statement stmt = con.createStatement();
            // The delete runs before any insert, so the old list is replaced rather than merged.
            // Duplicates within the list are all stored.
            stmt.executeUpdate("delete from tbl_lists where type=" + type);
            stmt.close();

            String item;
            for(Iterator it = list.iterator(); it.hasNext(); ) {
                item = (String)it.next();
                // Both parameters are set again on each pass because one prepared statement is
                // reused for every row.
                prep.setInt(1, type);
                prep.setString(2, item);
                prep.executeUpdate();
            }
            prep.close();
            con.close();
            prep = null;
            stmt = null;
            con = null;
            return true;
        } catch (Exception ex) {
			ex.printStackTrace();
		}
        return false;
	}

	/**
	 * Replaces the whole of tbl_settings with prop. propertyNames also yields keys from prop's
	 * defaults, and getProperty resolves them the same way, so defaults are saved as ordinary
	 * rows.
	 */
	public static boolean setSettings(Properties prop) {
        try {
            Connection con = ConnectionManager.getConnection();
            PreparedStatement prep = con.prepareStatement("insert into tbl_settings (setting, value) values (?,?)");
            Statement stmt = con.createStatement();
            stmt.executeUpdate("delete from tbl_settings");
            stmt.close();

            String key;
            for(Enumeration en = prop.propertyNames(); en.hasMoreElements(); ) {
                key = (String)en.nextElement();
                prep.setString(1, key);
                prep.setString(2, prop.getProperty(key));
                prep.executeUpdate();
            }
            prep.close();
            con.close();
            prep = null;
            stmt = null;
            con = null;
            return true;
        } catch (Exception ex) {
			ex.printStackTrace();
		}
        return false;
	}

	/**
	 * Duplicate setting names collapse to the last row read. A null value makes setProperty throw,
	 * and the catch then returns the properties read so far.
	 */
	public static Properties getSettings() {
        Properties prop = new Properties();
        try {
            Connection con = ConnectionManager.getConnection();
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select * from tbl_settings");
            while (rs.next()) {
                prop.setProperty(rs.getString("setting"), rs.getString("value"));
            }
            rs.close();
            stmt.close();
            con.close();
            stmt = null;
            rs = null;
            con = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return prop;
	}

	/**
	 * Runs any query and returns each row as a String array. On any error it returns null, unlike
	 * the other readers, which return empty collections.
	 */
	public static Vector runQuery(String sql) {
		try {
			Connection con = ConnectionManager.getConnection();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			int cols = rs.getMetaData().getColumnCount();
			Vector results = new Vector();
			String row[];
			while (rs.next()) {
				// JDBC columns count from 1 and the array from 0. With 3 columns, row[0] to row[2]
				// come from getString(1) to getString(3).
				row = new String[cols];
				for (int i = 0; i < cols; i++)
					row[i] = rs.getString(i + 1);
				results.addElement(row);
			}
			rs.close();
			stmt.close();
			con.close();
			rs = null;
			stmt = null;
			con = null;
			return results;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	// These are the tables needed by the application.
	private static boolean createTables(Connection con) {
        boolean success = false;
        try {
            // Works on the caller's connection and does not close it. tbl_users must be created
            // before tbl_chats, because the foreign key on tbl_chats refers to it.
            Statement stmt = con.createStatement();
            // Drop any existing tables before recreating them
            try {
                // Each drop has its own try so a missing table does not stop the rest. tbl_chats
                // is dropped before tbl_users, which it references.
                stmt.executeUpdate("DROP TABLE tbl_chats;");
            } catch (Exception e) { }
            try {
                stmt.executeUpdate("DROP TABLE tbl_users;");
            } catch (Exception e) { }
            try {
                stmt.executeUpdate("DROP TABLE tbl_lists;");
            } catch (Exception e) { }
            try {
                stmt.executeUpdate("DROP TABLE tbl_settings;");
            } catch (Exception e) { }

            // Create tables and indexes.
            String sql = "CREATE TABLE tbl_users (" +
            "user_id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +
            "nick VARCHAR_IGNORECASE (40), " +
            "gcom_id VARCHAR_IGNORECASE (30), " +
            "valid SMALLINT DEFAULT 0, " +
            "name VARCHAR_IGNORECASE(200)," +
            "location VARCHAR_IGNORECASE(300), " +
            "ethnicity VARCHAR_IGNORECASE(100), " +
            "occupation VARCHAR_IGNORECASE(200)," +
            "height VARCHAR_IGNORECASE(100), " +
            "weight VARCHAR_IGNORECASE(100), " +
            "size VARCHAR_IGNORECASE(100), " +
            "year_born INT, " +
            "role INT, " +
            "interests VARCHAR_IGNORECASE(1000), " +
            "comment VARCHAR_IGNORECASE(1000)," +
            "phone VARCHAR_IGNORECASE(100), " +
            "email VARCHAR_IGNORECASE(200), " +
            "icq VARCHAR_IGNORECASE(100), " +
            "msn VARCHAR_IGNORECASE(100), " +
            "aol VARCHAR_IGNORECASE(100), " +
            "yahoo VARCHAR_IGNORECASE(100), " +
            "bio VARCHAR_IGNORECASE(500), " +
            "channel VARCHAR_IGNORECASE(200), " +
            "image_name VARCHAR_IGNORECASE(100), " +
            "image BINARY, " +
            "last_seen TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "blocked SMALLINT DEFAULT 0," +
            "friend SMALLINT DEFAULT 0, " +
            "reported SMALLINT DEFAULT 0, " +
            "allowed SMALLINT DEFAULT 0, " +
            "perm_blocked SMALLINT DEFAULT 0, " +
            "date_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
            // nick has a unique index, so two users with the same nick cannot both be stored.
            stmt.executeUpdate(sql);
            sql = "CREATE UNIQUE INDEX nicks ON tbl_users (nick)";
            stmt.executeUpdate(sql);
            sql = "CREATE INDEX gcomids ON tbl_users (gcom_id)";
            stmt.executeUpdate(sql);

            // Deleting a user row also deletes that user's chats through ON DELETE CASCADE.
            sql = "CREATE TABLE tbl_chats (" +
            "chat_id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +
            "user_id INT, " +
            "chat_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "conversation LONGVARCHAR," +
            "CONSTRAINT chatForeignKey FOREIGN KEY (user_id) REFERENCES tbl_users (user_id) ON DELETE CASCADE)";
            stmt.executeUpdate(sql);

            sql = "CREATE INDEX userid_chat ON tbl_chats (user_id)";
            stmt.executeUpdate(sql);
            // tbl_lists and tbl_settings have no key or index, so repeated entries are accepted.
            // setList and setSettings clear the old rows before inserting.
            sql = "CREATE TABLE tbl_lists (type INT," +
            "value LONGVARCHAR)";
            stmt.executeUpdate(sql);
            sql = "CREATE TABLE tbl_settings (setting VARCHAR_IGNORECASE(200)," +
            "value LONGVARCHAR)";
            stmt.executeUpdate(sql);
            stmt.close();
            System.out.println("tables created");
            success = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The dialog is parented to the splash screen. showMessageDialog blocks until it is
            // dismissed, and the program exits right after.
            JOptionPane.showMessageDialog(VariableStore.splash,
            "An error occured communicating with the database.\nTry restarting and if it still fails, delete the 'db' inside your user directory");
            System.exit(0);
        }
        return success;
    }

    /**
     * Only inserts, so it relies on tbl_settings being empty. A failure partway leaves the
     * settings already inserted in place, and the error is only printed.
     */
    private static void addDefaultSettings() {
        try {
            Connection con = ConnectionManager.getConnection();
            PreparedStatement prep = con.prepareStatement("insert into tbl_settings (setting, value) values (?,?)");
            prep.setString(1, "awayMessage");
            prep.setString(2, "I'm currently away from the computer.");
            prep.executeUpdate();

            prep.setString(1, "announceBanned");
            prep.setString(2, "false");
            prep.executeUpdate();

            prep.setString(1, "showJoin");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "showPart");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "showBio");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "timestamp");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "downloadProfiles");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "showThumbnails");
            // These two defaults depend on VariableStore.isPublicRelease.
            prep.setString(2, VariableStore.isPublicRelease ? "true" : "false");
            prep.executeUpdate();
            prep.setString(1, "printBio");
            prep.setString(2, VariableStore.isPublicRelease ? "true" : "false");
            prep.executeUpdate();
            prep.setString(1, "javaLook");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "receivedPath");
            // The working directory of the running program at rebuild time becomes the default
            // receivedPath.
            prep.setString(2, System.getProperties().getProperty("user.dir"));
            prep.executeUpdate();
            prep.setString(1, "fontFamily");
            prep.setString(2, "SansSerif");
            prep.executeUpdate();
            prep.setString(1, "fontDefaultColor");
            // Colour settings are stored as three space-separated numbers from 0 to 255, e.g. "255
            // 255 0" for highlightColor.
            prep.setString(2, "0 0 0");
            prep.executeUpdate();
            prep.setString(1, "fontSize");
            prep.setString(2, "12");
            prep.executeUpdate();
            prep.setString(1, "backgroundColor");
            prep.setString(2, "255 255 255");
            prep.executeUpdate();
            prep.setString(1, "highlightColor");
            prep.setString(2, "255 255 0");
            prep.executeUpdate();
            prep.setString(1, "fontActionColor");
            prep.setString(2, "0 0 0");
            prep.executeUpdate();
            prep.setString(1, "fontActionBold");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "fontActionUnderline");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontURLColor");
            prep.setString(2, "0 0 255");
            prep.executeUpdate();
            prep.setString(1, "fontURLBold");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontURLUnderline");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "fontActionBold");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "fontActionUnderline");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontUserColor");
            prep.setString(2, "255 0 0");
            prep.executeUpdate();
            prep.setString(1, "fontUserBold");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontUserUnderline");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontJoinColor");
            prep.setString(2, "33 129 49");
            prep.executeUpdate();
            prep.setString(1, "fontJoinBold");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontJoinUnderline");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontPartColor");
            prep.setString(2, "255 185 0");
            prep.executeUpdate();
            prep.setString(1, "fontPartBold");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontPartUnderline");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontNoticeColor");
            prep.setString(2, "255 0 0");
            prep.executeUpdate();
            prep.setString(1, "fontNoticeBold");
            prep.setString(2, "true");
            prep.executeUpdate();
            prep.setString(1, "fontNoticeUnderline");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontMeColor");
            prep.setString(2, "100 0 145");
            prep.executeUpdate();
            prep.setString(1, "fontMeBold");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.setString(1, "fontMeUnderline");
            prep.setString(2, "false");
            prep.executeUpdate();
            prep.close();
            con.close();
            prep = null;
            con = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


	/**
	 * Returns nick strings only, sorted by nick, for the filter chosen by type. A type outside
	 * USERS_ALL to USERS_LOG matches no case, so sql is still null when it reaches executeQuery.
	 */
	public static Vector getUsers(int type) {
		Vector users = new Vector();
		try {
			Connection con = ConnectionManager.getConnection();
			Statement stmt = con.createStatement();
			String sql = null;
			switch (type) {
			case USERS_ALL:
                sql = "select nick from tbl_users order by nick";
				break;
			case USERS_PHOTO:
                sql = "select nick from tbl_users where image_name is not null order by nick";
				break;
			case USERS_FRIENDS:
                sql = "select nick from tbl_users where friend = 1 order by nick";
				break;
			case USERS_BLOCKED:
                sql = "select nick from tbl_users where blocked = 1 order by nick";
				break;
			case USERS_LOG:
                // A user appears here when at least one tbl_chats row carries its user_id.
                sql = "select nick from tbl_users where user_id in (select user_id from tbl_chats) order by nick";
				break;
			}
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				users.addElement(rs.getString(1));
			}
			rs.close();
			stmt.close();
			con.close();
			stmt = null;
			con = null;
			sql = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("returning " + users.size() + " users");
		return users;
	}

	/**
	 * Uses the same filters as getUsers, but each row becomes a full User. The row-to-User mapping
	 * is repeated in getFullUsers(ResultSet), so a column change must be made in both places.
	 */
	public static Vector getFullUsers(int type) {
		Vector users = new Vector();
		try {
			Connection con = ConnectionManager.getConnection();
			Statement stmt = con.createStatement();
			String sql = null;
			switch (type) {
			case USERS_ALL:
				sql = "select * from tbl_users order by nick";
				break;
			case USERS_PHOTO:
				sql = "select * from tbl_users where image_name is not null order by nick";
				break;
			case USERS_FRIENDS:
				sql = "select * from tbl_users where friend = 1 order by nick";
				break;
			case USERS_BLOCKED:
				sql = "select * from tbl_users where blocked = 1 order by nick";
				break;
			case USERS_LOG:
				sql = "select * from tbl_users where user_id in (select user_id from tbl_chats) order by nick";
				break;
			}
			ResultSet rs = stmt.executeQuery(sql);
			User u;
			byte[] image_object;
			while (rs.next()) {
				u = new User(rs.getInt("user_id"));
				// Every setter runs between setUpdate(false) and setUpdate(true), so the loaded
				// values are applied while the flag is off.
				u.setUpdate(false);
				u.setNick(rs.getString("nick"));
				u.setName(rs.getString("name"));
				u.setLocation(rs.getString("location"));
				u.setEthnicity(rs.getString("ethnicity"));
				u.setOccupation(rs.getString("occupation"));
				u.setHeight(rs.getString("height"));
				u.setWeight(rs.getString("weight"));
				u.setSize(rs.getString("size"));
				// getInt gives 0 when year_born is null.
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
				String channelID = rs.getString("channel");
				// The channel column holds a key into VariableStore.channels. A null column leaves
				// the channel unset.
				if (channelID != null)
					u.setChannel((Channel)VariableStore.channels.get(channelID));

				String imageName = rs.getString("image_name");
				image_object = rs.getBytes("image");
				if (image_object != null) {
					try {
						// An icon is decoded only when an image name exists and the blob is over
						// 100 bytes. A 60-byte blob gets no icon, but its name is still stored.
						// Decode errors are caught per row, so one bad image does not stop the
						// load.
						if (imageName != null && image_object.length > 100)
							u.setIcon(ImageIO.read(new ByteArrayInputStream(image_object)));
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				u.setImage(imageName);
				u.setLastSeen(rs.getTimestamp("last_seen"));
				// These SMALLINT flags are read as booleans: 0 gives false and 1 gives true.
				u.setBlocked(rs.getBoolean("blocked"));
				u.setFriend(rs.getBoolean("friend"));
				u.setReported(rs.getBoolean("reported"));
				u.setAllowed(rs.getBoolean("allowed"));
                u.setDateCreated(rs.getTimestamp("date_created"));
				u.setUpdate(true);
				users.addElement(u);
			}
			rs.close();
			stmt.close();
			con.close();
			rs = null;
			stmt = null;
			con = null;
			sql = null;
			u = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("returning " + users.size() + " users");
		return users;
	}

    /**
     * Finds users whose nick contains the argument anywhere: "ann" becomes "%ann%", which matches
     * "Joanna". Any % or _ inside the argument also acts as a wildcard.
     */
    public static Vector getUsersByNick(String nickWildcard) {
		Vector users = new Vector();
		try {
			Connection con = ConnectionManager.getConnection();
			String sql = null;
            sql = "select * from tbl_users where nick like ? order by nick";

			PreparedStatement prep = con.prepareStatement(sql);
			prep.setString(1, "%" + nickWildcard + "%");

            ResultSet rs = prep.executeQuery();
            // Closing prep below also closes rs, which getFullUsers(ResultSet) leaves open. users
            // is assigned before the closes, so a failing close still returns the loaded list.
            users = getFullUsers(rs);
			prep.close();
			con.close();
			rs = null;
			prep = null;
			con = null;
			sql = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return users;
	}

    /**
     * Reads every row of rs but does not close it; the caller owns it.
     */
    public static Vector getFullUsers(ResultSet rs) {
        // rs must carry every tbl_users column read below, as a select * does. A missing column
        // ends the loop, and the users built so far are returned.
        Vector users = new Vector();
        try {
            User u;
            byte[] image_object;
            while (rs.next()) {
                u = new User(rs.getInt("user_id"));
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
                String channelID = rs.getString("channel");
                if (channelID != null)
                    u.setChannel((Channel)VariableStore.channels.get(channelID));

                String imageName = rs.getString("image_name");
                image_object = rs.getBytes("image");
                if (image_object != null) {
                    try {
                        if (imageName != null && image_object.length > 100)
                            u.setIcon(ImageIO.read(new ByteArrayInputStream(image_object)));
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
                u.setImage(imageName);

                u.setLastSeen(rs.getTimestamp("last_seen"));
                u.setBlocked(rs.getBoolean("blocked"));
                u.setFriend(rs.getBoolean("friend"));
                u.setReported(rs.getBoolean("reported"));
                u.setAllowed(rs.getBoolean("allowed"));
                u.setDateCreated(rs.getTimestamp("date_created"));
                u.setUpdate(true);
                users.addElement(u);
            }
            u = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		System.out.println("returning " + users.size() + " users");
		return users;
	}


}

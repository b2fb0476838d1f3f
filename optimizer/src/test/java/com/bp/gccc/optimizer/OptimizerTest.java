/*
 * Upgrades and cleans old-style profiles through the Optimizer window, then checks the converted
 * database. oldProfile builds a profile folder in the working directory with Derby tables and
 * photo files. optimize walks the component tree to find the profile combo box, the checkboxes,
 * the status label and the Optimize button, sets them, presses the button and polls the label.
 * query then reads the HSQLDB file database under profile/db/gccc and shuts it down before
 * returning. The tests check that users, chats, lists, settings and photo folders move to newly
 * numbered user ids. They also check that cleanup drops an old user, clears blocks and removes
 * thumbnails.
 */
package com.bp.gccc.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * Drives the Optimizer window as a user does: pick the profile, set the boxes, press Optimize.
 * Runs in the folder that holds the profile folders (surefire's working directory).
 */
public class OptimizerTest {

    /**
     * Columns of the old users table; user() fills only some of them, and the rest stay null.
     */
    private static final String USER_COLUMNS = "user_id INT PRIMARY KEY, nick VARCHAR(40), gcom_id VARCHAR(30), "
            + "name VARCHAR(200), location VARCHAR(300), ethnicity VARCHAR(100), occupation VARCHAR(200), "
            + "height VARCHAR(100), weight VARCHAR(100), size VARCHAR(100), year_born INT, interests VARCHAR(1000), "
            + "comment VARCHAR(1000), phone VARCHAR(100), email VARCHAR(200), icq VARCHAR(100), msn VARCHAR(100), "
            + "aol VARCHAR(100), yahoo VARCHAR(100), bio VARCHAR(500), channel VARCHAR(200), image_name VARCHAR(100), "
            + "last_seen TIMESTAMP, blocked SMALLINT, friend SMALLINT, reported SMALLINT, allowed SMALLINT, "
            + "date_created TIMESTAMP";

    /** Builds an old-style profile: Derby tables in profile/database and a photos folder. */
    private File oldProfile(String name, String[] sql) throws Exception {
        // Derby resolves the relative database name in the URL below against user.dir by default,
        // so both paths point into this folder.
        File profile = new File(System.getProperty("user.dir"), name);
        // A leftover profile from an earlier run is removed first; with create=true Derby would
        // otherwise open the existing database, and create table would fail on tables that already
        // exist.
        Optimizer.deleteDir(profile);
        new File(profile, "photos").mkdirs();
        new org.apache.derby.jdbc.EmbeddedDriver(); // boots Derby again after an earlier shutdown
        Connection con = DriverManager.getConnection("jdbc:derby:" + name + "/database;create=true");
        Statement stmt = con.createStatement();
        stmt.executeUpdate("create table tbl_users (" + USER_COLUMNS + ")");
        // chat_id is generated, so the inserts in the tests name the other three columns only.
        stmt.executeUpdate("create table tbl_chats (chat_id INT GENERATED ALWAYS AS IDENTITY, user_id INT, "
                + "chat_date TIMESTAMP, conversation LONG VARCHAR)");
        stmt.executeUpdate("create table tbl_lists (type INT, value LONG VARCHAR)");
        stmt.executeUpdate("create table tbl_settings (setting VARCHAR(200), value LONG VARCHAR)");
        for (int i = 0; i < sql.length; i++)
            stmt.executeUpdate(sql[i]);
        stmt.close();
        con.close();
        return profile;
    }

    private static String user(int id, String nick, String lastSeen, int blocked, int friend) {
        // Builds the insert by concatenation, so nick and lastSeen must contain no quote;
        // year_born, reported and allowed are 0. E.g. user(7, "bob", "2024-01-01 10:00:00", 0, 1)
        // ends "values (7,'bob',0,'2024-01-01 10:00:00',0,1,0,0)".
        return "insert into tbl_users (user_id, nick, year_born, last_seen, blocked, friend, reported, allowed) values ("
                + id + ",'" + nick + "',0,'" + lastSeen + "'," + blocked + "," + friend + ",0,0)";
    }

    private static void touch(File file) throws Exception {
        // Creates the parent folders and an empty file; only the file's existence is checked
        // later.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
    }

    /**
     * Depth first: each child is added before its own children, so out holds every component under
     * c; c itself is not added.
     */
    private static void collect(Container c, List out) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            out.add(children[i]);
            if (children[i] instanceof Container)
                collect((Container) children[i], out);
        }
    }

    /** Selects the profile, ticks the boxes (cleanup, thumbnails, blocks), presses Optimize, waits for "Finished.". */
    private void optimize(String profile, boolean ticked) throws Exception {
        Optimizer window = new Optimizer();
        List all = new ArrayList();
        collect(window.getContentPane(), all);
        JLabel status = null;
        // One pass sets each combo box to the profile name and each checkbox to ticked, and picks
        // out the status label by its starting text. For a non-editable JComboBox, setSelectedItem
        // with a name it does not list leaves the selection unchanged.
        for (int i = 0; i < all.size(); i++) {
            Object c = all.get(i);
            if (c instanceof JComboBox)
                ((JComboBox) c).setSelectedItem(profile);
            else if (c instanceof javax.swing.JCheckBox)
                ((AbstractButton) c).setSelected(ticked);
            else if (c instanceof JLabel && ((JLabel) c).getText().startsWith("Select profile and"))
                status = (JLabel) c;
        }
        // The button is pressed in a second pass so that all options are set before Optimize runs,
        // even if the button comes earlier in component order.
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof AbstractButton && "Optimize".equals(((AbstractButton) all.get(i)).getText()))
                ((AbstractButton) all.get(i)).doClick();
        // Polls every 100 ms, at most 600 times, so it waits about a minute before the assertion
        // below decides.
        for (int i = 0; i < 600 && !"Finished.".equals(status.getText()); i++)
            Thread.sleep(100);
        assertEquals("Finished.", status.getText());
        window.dispose();
    }

    private static List query(String profile, String sql) throws Exception {
        // Loads the HSQLDB driver by class name; the database is the file set db/gccc inside the
        // profile folder, relative to the working directory.
        Class.forName("org.hsqldb.jdbcDriver");
        Connection con = DriverManager.getConnection("jdbc:hsqldb:file:" + profile + "/db/gccc");
        ResultSet rs = con.createStatement().executeQuery(sql);
        List rows = new ArrayList();
        // Keeps only the first column of each row as a string, so a user id 1 comes back as "1"
        // and a list prints like "[1]".
        while (rs.next())
            rows.add(rs.getString(1));
        // SHUTDOWN closes the HSQLDB database, so the next query opens it afresh from the files.
        con.createStatement().execute("SHUTDOWN");
        return rows;
    }

    @Test
    public void upgradeMovesUsersLogsListsSettingsAndPhotos() throws Exception {
        File profile = oldProfile("upgrade", new String[] {
                user(5, "alice", "2024-01-01 10:00:00", 0, 0),
                user(7, "bob", "2024-01-01 10:00:00", 0, 1),
                user(300, "frank", "2024-01-01 10:00:00", 0, 1),
                "insert into tbl_chats (user_id, chat_date, conversation) values (5, '2024-01-02 10:00:00', 'hi alice')",
                "insert into tbl_lists values (4, '#sydney=*')",
                "insert into tbl_settings values ('awayMessage', 'out for lunch')" });
        // A photo in alice's old id folder (5); it must follow her to her new id.
        touch(new File(profile, "photos/5/big.jpg"));

        optimize("upgrade", false);

        // The old Derby database folder must be gone after the upgrade.
        assertFalse(new File(profile, "database").exists());
        // alice's new id must equal the user_id of her chat, so chats are renumbered along with
        // users. Since photos/5 must not exist while photos/<new id>/big.jpg does, the new id
        // cannot be 5.
        List ids = query("upgrade", "select user_id from tbl_users where nick='alice'");
        assertEquals(1, ids.size());
        assertEquals(ids, query("upgrade", "select user_id from tbl_chats where conversation='hi alice'"));
        assertTrue(new File(profile, "photos/" + ids.get(0) + "/big.jpg").exists());
        assertFalse(new File(profile, "photos/5").exists());
        // Friend flags, the type-4 list row and the away message must come through unchanged.
        assertEquals("[1]", query("upgrade", "select friend from tbl_users where nick='bob'").toString());
        assertEquals("[1]", query("upgrade", "select friend from tbl_users where nick='frank'").toString());
        assertEquals("[#sydney=*]", query("upgrade", "select value from tbl_lists where type=4").toString());
        assertEquals("[out for lunch]", query("upgrade", "select value from tbl_settings where setting='awayMessage'").toString());
    }

    @Test
    public void upgradeOfAProfileWithoutPhotosFolder() throws Exception {
        File profile = oldProfile("nophotos", new String[] { user(1, "gina", "2024-01-01 10:00:00", 0, 1) });
        // Removes the photos folder that oldProfile created, so the upgrade must cope without one.
        Optimizer.deleteDir(new File(profile, "photos"));

        optimize("nophotos", false);

        assertFalse(new File(profile, "database").exists());
        assertEquals("[gina]", query("nophotos", "select nick from tbl_users").toString());
    }

    @Test
    public void cleanupRemovesOldUsersBlocksAndThumbnails() throws Exception {
        File profile = oldProfile("cleanup", new String[] {
                user(1, "carol", "2020-01-01 10:00:00", 0, 0),
                user(2, "dave", "2020-01-01 10:00:00", 1, 0),
                user(3, "erin", "2020-01-01 10:00:00", 0, 1),
                "insert into tbl_chats (user_id, chat_date, conversation) values (2, '2020-01-01 10:00:00', 'hello')" });
        // Three files in dave's old photo folder: the two thumbnail files are expected to go, and
        // big.jpg to stay.
        touch(new File(profile, "photos/2/a.gif"));
        touch(new File(profile, "photos/2/smallthumb.jpg"));
        touch(new File(profile, "photos/2/big.jpg"));

        // ticked is true, so every checkbox is set: cleanup, thumbnails and blocks all run.
        optimize("cleanup", true);

        // Worked case: carol (last seen 2020, no chat, not blocked, no friend flag) is removed,
        // while dave (blocked, with a chat) and erin (a friend) stay, and both remaining blocked
        // values are 0.
        assertEquals("[dave, erin]", query("cleanup", "select nick from tbl_users order by nick").toString());
        assertEquals("[0, 0]", query("cleanup", "select blocked from tbl_users").toString());
        // dave's photos are looked up under his new id, because the upgrade renumbers users.
        String dave = (String) query("cleanup", "select user_id from tbl_users where nick='dave'").get(0);
        File photos = new File(profile, "photos/" + dave);
        assertTrue(new File(photos, "big.jpg").exists());
        assertFalse(new File(photos, "a.gif").exists());
        assertFalse(new File(photos, "smallthumb.jpg").exists());
    }
}

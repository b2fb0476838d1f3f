/*
 * Tests blocking as the program applies it to members who enter #sydney=1 while a channel window
 * is open there, and as the user list's right-click menu sets and clears it. The first test fills
 * the nick, bio and message wildcard lists before joining. The second drives the popup menu on one
 * member. Each result is checked twice: through the member count label, and through a User read
 * back with restore, which shows what the program saved rather than what the list holds.
 */
package com.bp.gccc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.Test;

/** Blocking: the filters on entry and the user list's menu, kept in the database. */
public class BlockingTest extends Harness {

    /**
     * Logs a second member in and joins #sydney=1, returning only once the member's own JOIN echo
     * arrives, so the member is in the room when the caller goes on.
     */
    private static ChatClient enters(String name, String bio) throws Exception {
        ChatClient c = new ChatClient(name, bio);
        c.send("JOIN #sydney=1");
        c.expect("JOIN #sydney=1");
        return c;
    }

    /**
     * Reads the saved record for the nick into a new User; the assertion fails if nothing was
     * saved for that nick.
     */
    private static User stored(String nick) {
        User u = new User(nick, true);
        assertTrue(u.restore());
        return u;
    }

    @Test
    public void nickBioAndMessageFiltersBlockAndAnnounce() throws Exception {
        GcomFramework gcom = start("alice/filters", "secret");
        // All three wildcard lists and the three flags are set before the room is joined, so the
        // filters are in place for every member entering afterwards.
        VariableStore.nickWildcardsUnedited = new Vector();
        VariableStore.nickWildcardsUnedited.add("*spam*");
        VariableStore.bioWildcardsUnedited.add("*cheap*");
        VariableStore.msgWildcardsUnedited.add("*buy now*");
        GcomUtils.processUneditedWildcards();
        VariableStore.announceBlocked = true;
        VariableStore.blockBioIsBlank = true;
        VariableStore.blockBioContainsNick = true;
        ChannelDialog sydney = join(gcom, "Sydney");

        // Traced against the filters: spamking matches *spam*, greg's bio matches *cheap*, henry's
        // empty bio hits blockBioIsBlank, and ivan's bio holds his own nick; that makes four
        // blocked. jack passes, and with alice herself that gives normal: 2.
        ChatClient[] clients = { enters("spamking", "hello"), enters("greg", "cheap pills"), enters("henry", ""),
                enters("ivan", "ivan is here"), enters("jack", "hello there") };
        waitForStats(sydney, "normal: 2    blocked: 4");
        // Only spamking and henry are checked through the announce line; greg and ivan are checked
        // through their saved records.
        waitForText(sydney, "*** blocked user entered room: spamking");
        waitForText(sydney, "*** blocked user entered room: henry");
        assertTrue(stored("greg").isBlocked());
        assertTrue(stored("ivan").isBlocked());
        assertFalse(stored("jack").isBlocked());

        // "Buy now" starts with a capital while the filter is "*buy now*", so the test expects the
        // message filter to ignore case. The block raises the count from 4 to 5.
        clients[4].send("PRIVMSG #sydney=1 :Buy now, cheap!");
        waitForText(sydney, "*** user blocked because msg sent matches filter: jack");
        waitForStats(sydney, "blocked: 5");
        assertTrue(stored("jack").isBlocked());
        for (int i = 0; i < clients.length; i++)
            clients[i].quit();
    }

    @Test
    public void userListMenuBlocksUnblocksAndAllows() throws Exception {
        ChannelDialog sydney = join(start("bob/menu", "secret"), "Sydney");
        // kate's row must stay on the list after she is blocked, because every later menu click
        // finds her by row.
        edt(() -> ((JComboBox) components(sydney, JComboBox.class).get(0)).setSelectedItem("all"));
        ChatClient kate = enters("kate", "just browsing");
        // The two normal members are kate and the window's own user.
        waitForStats(sydney, "normal: 2    blocked: 0");

        userMenu(sydney, "kate", "Block user");
        waitForStats(sydney, "blocked: 1");
        assertTrue(stored("kate").isBlocked());
        userMenu(sydney, "kate", "Unblock user");
        waitForStats(sydney, "blocked: 0");
        assertFalse(stored("kate").isBlocked());

        userMenu(sydney, "kate", "Permanently block user");
        waitForStats(sydney, "blocked: 1");
        assertTrue(stored("kate").isPermanentBlocked());
        // A plain unblock must not lift a permanent block. Waiting for "blocked: 1" would pass at
        // once, so the test sleeps and then reads the label once.
        userMenu(sydney, "kate", "Unblock user");
        Thread.sleep(500);
        assertContains(text(find(sydney, JLabel.class, "total:")), "blocked: 1");
        userMenu(sydney, "kate", "Remove permanent block");
        waitForStats(sydney, "blocked: 0");
        assertFalse(stored("kate").isPermanentBlocked());

        // The menu item asks first through a message box, and answer presses its first button.
        // kate's bio text is then expected to be saved as a bio wildcard.
        userMenu(sydney, "kate", "Block bio");
        answer("bio wildcard to block");
        waitForStats(sydney, "blocked: 1");
        assertTrue(LocalDBManager.getList(LocalDBManager.WILDCARDS_BIO).contains("just browsing"));

        // Always allow has to clear the block as well as set the allowed flag.
        userMenu(sydney, "kate", "Always allow user");
        waitForStats(sydney, "blocked: 0");
        assertTrue(stored("kate").isAllowed());
        assertFalse(stored("kate").isBlocked());
        kate.quit();
    }
}

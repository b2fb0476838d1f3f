/*
 * Tests the friends window's four lists: friends, Buddies, the user's hot list, and members who
 * have the user on theirs. Entries are added through the channel user list's menu or through
 * another member's website requests. Each is then checked in the window, in the saved record, or
 * across a fresh login with the same account. Removal goes through the window's own buttons, found
 * by action command. The online and offline lines are read from the window's text area.
 */
package com.bp.gccc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.Test;

/** The friends window with its friends, buddy, hot and IM-hot lists. */
public class FriendsTest extends Harness {

    /** The friends window's lists: friends, buddies, hot list, thinks I'm hot. */
    private static JList list(FriendsDialog friends, int tab) {
        // Relies on the window's JLists appearing in tab order: 0 friends, 1 buddies, 2 hot list,
        // 3 members who have the user on theirs.
        return (JList) components(friends, JList.class).get(tab);
    }

    private static FriendsDialog friends(GcomFramework gcom) throws Exception {
        click(button(gcom, "Friends"));
        return (FriendsDialog) window(FriendsDialog.class, "Friends");
    }

    /**
     * Selects the nick's row on the event thread, then clicks every button with the matching
     * action command. Clicks run later on the event thread, so callers wait for the effect.
     */
    private static void press(FriendsDialog friends, int tab, String nick, String command) throws Exception {
        final JList list = list(friends, tab);
        edt(() -> list.setSelectedValue(listed(list, nick), false));
        List buttons = components(friends, AbstractButton.class);
        for (int i = 0; i < buttons.size(); i++)
            if (command.equals(((AbstractButton) buttons.get(i)).getActionCommand()))
                click((AbstractButton) buttons.get(i));
    }

    /**
     * The friends window's first text area, where logged-off and seen-online lines are written.
     */
    private static String log(FriendsDialog friends) {
        return ((JTextArea) components(friends, JTextArea.class).get(0)).getText();
    }

    /**
     * A member in #sydney=1, so alice's channel window lists them and their menu can be used.
     */
    private static ChatClient inSydney(String name) throws Exception {
        ChatClient c = new ChatClient(name, "just here");
        c.send("JOIN #sydney=1");
        c.expect("JOIN #sydney=1");
        return c;
    }

    @Test
    public void friendsAreKeptCheckedOnlineAndRemoved() throws Exception {
        ChatClient bob = inSydney("bob");
        GcomFramework gcom = start("alice/friends", "secret");
        ChannelDialog sydney = join(gcom, "Sydney");
        waitFor("bob listed", () -> listed(userList(sydney), "bob") != null);
        userMenu(sydney, "bob", "Add to friends");
        FriendsDialog friends = friends(gcom);
        waitFor("bob a friend", () -> listed(list(friends, 0), "bob") != null);
        // The friend flag must be in the saved record, not only in the window's list.
        User stored = new User("bob", true);
        assertTrue(stored.restore() && stored.isFriend());

        // Closing and logging in again with the same account shows that the friends list survives
        // a restart.
        close(gcom);
        FriendsDialog again = friends(start("alice/friends", "secret"));
        waitFor("bob still a friend", () -> listed(list(again, 0), "bob") != null);
        bob.quit();
        // checkUsers is called directly rather than waiting for it to run by itself. The first
        // call sees bob gone, the second sees him back.
        again.checkUsers();
        waitFor("logged off", () -> log(again).indexOf("bob logged off at") >= 0);
        // bob comes back without joining any room, so being seen online does not depend on sharing
        // a channel.
        bob = new ChatClient("bob", "back again");
        again.checkUsers();
        waitFor("seen online", () -> log(again).indexOf("bob seen online at") >= 0);

        // Removing a friend keeps the saved record, which must still restore, but clears its
        // friend flag.
        press(again, 0, "bob", "remove");
        waitFor("bob removed", () -> listed(list(again, 0), "bob") == null);
        stored = new User("bob", true);
        assertTrue(stored.restore());
        assertFalse(stored.isFriend());
        bob.quit();
    }

    /**
     * The buddy request is confirmed in a message box. carol's going offline is logged without
     * checkUsers being called here.
     */
    @Test
    public void buddyRequestGoesThroughTheWebsiteAndComesBackAtLogin() throws Exception {
        ChatClient carol = inSydney("carol");
        GcomFramework gcom = start("dave/buddies", "secret");
        ChannelDialog sydney = join(gcom, "Sydney");
        waitFor("carol listed", () -> listed(userList(sydney), "carol") != null);
        userMenu(sydney, "carol", "Send Buddy request");
        answer("Buddy request was sent to carol");
        FriendsDialog friends = friends(gcom);
        waitFor("carol a buddy", () -> listed(list(friends, 1), "carol") != null);
        carol.quit();
        waitFor("buddy went offline", () -> log(friends).indexOf("carol logged off at") >= 0);

        close(gcom);
        FriendsDialog again = friends(start("dave/buddies", "secret"));
        waitFor("carol a buddy after login", () -> listed(list(again, 1), "carol") != null);
        press(again, 1, "carol", "removeBuddy");
        waitFor("carol removed", () -> listed(list(again, 1), "carol") == null);

        // The second login opened a new main window, which VariableStore.gcom holds, so that is
        // the one to close.
        close(VariableStore.gcom);
        FriendsDialog third = friends(start("dave/buddies", "secret"));
        // Waiting for an empty list would pass before the list is loaded, so the test sleeps a
        // fixed second and then checks that the removed buddy did not come back.
        Thread.sleep(1000);
        assertTrue(list(third, 1).getModel().getSize() == 0);
    }

    @Test
    public void hotListIsSeenByTheOtherMemberAndUndone() throws Exception {
        ChatClient erin = inSydney("erin");
        GcomFramework gcom = start("frank/hot", "secret");
        ChannelDialog sydney = join(gcom, "Sydney");
        waitFor("erin listed", () -> listed(userList(sydney), "erin") != null);
        FriendsDialog friends = friends(gcom);
        userMenu(sydney, "erin", "Add to Hot List");
        waitFor("erin on the hot list", () -> listed(list(friends, 2), "erin") != null);
        // Adding and removing erin on the hot list must each reach erin's client as a NOTIFY line
        // naming erin and the list change.
        erin.expect("NOTIFY erin list added imhot2 :1_1006|frank");
        press(friends, 2, "erin", "removeHotList");
        waitFor("erin off the hot list", () -> listed(list(friends, 2), "erin") == null);
        erin.expect("NOTIFY erin list removed imhot2 :1_1006|frank");

        // erin changes her own hot list on the website using her login cookie. frank's window must
        // then show and drop her on the fourth list.
        erin.web("/lists?action=add&list=hot&name=frank");
        waitFor("erin thinks frank is hot", () -> listed(list(friends, 3), "erin") != null);
        erin.web("/lists?action=remove&list=hot&name=frank");
        waitFor("no longer", () -> listed(list(friends, 3), "erin") == null);
        erin.quit();
    }
}

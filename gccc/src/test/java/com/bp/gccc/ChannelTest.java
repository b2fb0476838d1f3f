/*
 * Tests channel windows: joining a room and a chosen sub-channel, refusals for paid rooms and for
 * the channel limit, retrying a full sub-channel, and showing, styling and clearing messages. It
 * also covers parting on close, writing the channel log to the profile, and rejoining after the
 * chat server drops. Other members are socket ChatClients that are usually in the room before gccc
 * logs in, so the window starts with them listed. This class's server is started with sub-channels
 * of three members, which is what the full-channel test relies on.
 */
package com.bp.gccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.Test;

/** Channels (the stand-in's sub-channels hold three members). */
public class ChannelTest extends Harness {

    /**
     * This hides Harness's method of the same name, so JUnit runs only this one. Because
     * startStandIn does nothing once a server exists, the size of 3 takes effect only if no
     * earlier test class in the same run started one.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        startStandIn(3);
    }

    /**
     * Logs a member in and joins the given channel, returning after the member's own JOIN echo.
     */
    private static ChatClient inRoom(String name, String bio, String channel) throws Exception {
        ChatClient c = new ChatClient(name, bio);
        c.send("JOIN " + channel);
        c.expect("JOIN " + channel);
        return c;
    }

    /**
     * bob is in #sydney=1 before alice logs in, so the window title and list show that
     * sub-channel. total: 2 counts bob and alice.
     */
    @Test
    public void joinShowsTheSubChannelWithItsMembersAndTheMenuPicksOne() throws Exception {
        ChatClient bob = inRoom("bob", "from the beach", "#sydney=1");
        GcomFramework gcom = start("alice/join", "secret");
        ChannelDialog sydney = join(gcom, "Sydney");
        assertContains(sydney.getTitle(), "#sydney=1");
        waitFor("bob listed", () -> listed(userList(sydney), "bob") != null);
        assertTrue(listed(userList(sydney), "bob").isValid());
        waitForStats(sydney, "total: 2");

        // "Sydney gay" is found by its text with node rather than room. The right-click on Join at
        // (5, 5) opens a menu whose "join #2" item picks sub-channel 2. The title holding
        // #sydney_gay=2 shows the choice was honoured.
        JTree tree = tree(gcom);
        select(tree, node(tree, null, "Sydney gay"));
        popup(button(gcom, "Join"), 5, 5, "join #2");
        assertContains(((ChannelDialog) window(ChannelDialog.class, "Sydney gay")).getTitle(), "#sydney_gay=2");
        bob.quit();
    }

    /**
     * The paid room is refused with a message box. After five rooms are open, a sixth (carol's
     * member room) must bring the maximum-number-of-channels message.
     */
    @Test
    public void paidRoomsAndTheChannelLimitAreExplained() throws Exception {
        GcomFramework gcom = start("bob/limits", "secret");
        JTree tree = tree(gcom);
        select(tree, room(tree, "Paid members lounge"));
        click(button(gcom, "Join"));
        answer("for paid members only");
        String[] rooms = { "Sydney", "Sydney gay", "Melbourne", "Brisbane", "Perth" };
        for (int i = 0; i < rooms.length; i++)
            join(gcom, rooms[i]);
        // carol's room #_carols_corner=1 is expected to appear in the tree as "carols corner (1)"
        // after Member rooms is pressed.
        ChatClient carol = inRoom("carol", "hi", "#_carols_corner=1");
        click(button(gcom, "Member rooms"));
        waitFor("member room", () -> room(tree, "carols corner (1)") != null);
        select(tree, room(tree, "carols corner (1)"));
        click(button(gcom, "Join"));
        answer("maximum number of channels");
        carol.quit();
    }

    /**
     * carol, dave and erin fill #melbourne=1 to the three-member size, so alice's join of
     * sub-channel 1 must show the channel-full label and keep retrying.
     */
    @Test
    public void fullSubChannelIsRetriedUntilThereIsRoom() throws Exception {
        ChatClient carol = inRoom("carol", "hi", "#melbourne=1");
        ChatClient dave = inRoom("dave", "hi", "#melbourne=1");
        ChatClient erin = inRoom("erin", "hi", "#melbourne=1");
        GcomFramework gcom = start("alice/full", "secret");
        JTree tree = tree(gcom);
        select(tree, room(tree, "Melbourne"));
        popup(button(gcom, "Join"), 5, 5, "join #1");
        waitFor("retrying", () -> text(find(gcom, JLabel.class, "channel full")) != null);
        // Once erin parts there is room. window waits up to about 15 seconds for the Melbourne
        // window, so the retry must succeed within that time.
        erin.send("PART #melbourne=1");
        assertContains(((ChannelDialog) window(ChannelDialog.class, "Melbourne")).getTitle(), "#melbourne=1");
        carol.quit();
        dave.quit();
        erin.quit();
    }

    /**
     * The style names checked are "me" for the user's own line, "regular" for others' lines and
     * "action" for a CTCP ACTION, which is shown as "bob waves".
     */
    @Test
    public void messagesAreSentShownStyledClearedAndJoinsAnnounced() throws Exception {
        ChatClient bob = inRoom("bob", "from the beach", "#sydney=1");
        ChannelDialog sydney = join(start("alice/messages", "secret"), "Sydney");
        say(sydney, "hello all");
        bob.expect("PRIVMSG #sydney=1 :hello all");
        waitForText(sydney, "alice: hello all");
        assertEquals("me", style(sydney, "hello all"));
        bob.send("PRIVMSG #sydney=1 :good day");
        bob.send("PRIVMSG #sydney=1 :\001ACTION waves\001");
        waitForText(sydney, "bob waves");
        assertEquals("regular", style(sydney, "good day"));
        assertEquals("action", style(sydney, "waves"));

        // The /cls command is typed like any line and must empty the conversation pane rather than
        // be sent.
        say(sydney, "/cls");
        waitFor("cleared", () -> conversation(sydney).getText().trim().length() == 0);

        // The join line carries the new member's bio, here "likes hiking".
        ChatClient carol = inRoom("carol", "likes hiking", "#sydney=1");
        waitForText(sydney, "--> carol entered: likes hiking");
        carol.send("PART #sydney=1");
        waitForText(sydney, "<-- carol left");
        bob.quit();
        carol.quit();
    }

    /**
     * Closing the window must send a PART, which bob sees prefixed with alice's nick as the server
     * relays it.
     */
    @Test
    public void closingTheWindowPartsTheChannel() throws Exception {
        ChatClient bob = inRoom("bob", "from the beach", "#sydney=1");
        ChannelDialog sydney = join(start("alice/leave", "secret"), "Sydney");
        waitFor("bob listed", () -> listed(userList(sydney), "bob") != null);
        close(sydney);
        assertContains(bob.expect(" PART "), ":alice!1_1001@* PART #sydney=1");
        bob.quit();
    }

    /**
     * saveChannelLog is set after login but before the join, so the log starts with the room. The
     * file is looked for under the working directory in channellog/channel_logs, named after the
     * room and today's date in yyyy-MM-dd form.
     */
    @Test
    public void channelLogGoesToTheProfile() throws Exception {
        GcomFramework gcom = start("alice/channellog", "secret");
        VariableStore.saveChannelLog = true;
        ChannelDialog sydney = join(gcom, "Sydney");
        say(sydney, "for the record");
        waitForText(sydney, "for the record");
        final File log = new File(profileFile("channellog", "channel_logs/Sydney " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt"));
        waitFor("channel log", () -> log.exists() && IOManager.loadTextFile(log).contains("alice: for the record"));
    }

    /**
     * The server is restarted in finally on the same ports as startStandIn, so later tests still
     * have one even if the disconnect message never comes.
     */
    @Test
    public void lostConnectionIsAnnouncedAndOpenChannelsRejoined() throws Exception {
        ChannelDialog sydney = join(start("alice/reconnect", "secret"), "Sydney");
        standIn.stop();
        try {
            waitForText(sydney, "disconnected from chat server - trying to reconnect");
        } finally {
            standIn.start(80, 7514);
        }
        // Besides the rejoin message, the own nick must be listed again, which shows the member
        // list was reloaded.
        waitForText(sydney, "reconnected to server and rejoined this channel");
        waitFor("alice listed again", () -> listed(userList(sydney), "alice") != null);
    }
}

/*
 * Drives the running client through private-chat scenarios, with ChatClient sockets playing the
 * other members. The scenarios cover opening chats by double-click or by an incoming message, away
 * replies, held-back privates and the unblock answer, the /time and /version commands, logging of
 * closed chats, and file transfer. Each test calls start for its own profile and has ChatClient
 * instances send raw protocol lines. It then waits on the chat window's text or on lines the
 * clients expect. Several tests set static VariableStore flags right after start. The helpers
 * before the last test play the peer's half of the file-transfer stream, so bytes can be compared
 * in both directions.
 */
package com.bp.gccc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;

import org.junit.Test;

/** Private chats. The other member is a socket client speaking the chat protocol. */
public class PrivateChatTest extends Harness {

    /**
     * Casts the window found for ChatDialog.class and the nick; it is called once a message or
     * double-click should already have opened that chat.
     */
    private static ChatDialog chat(String nick) throws Exception {
        return (ChatDialog) window(ChatDialog.class, nick);
    }

    /**
     * Walks every JButton in the frame and returns the first whose Action is an instance of the
     * given class, or null when none matches, so buttons are found by their action type rather
     * than by label.
     */
    private static JButton actionButton(GcomFramework gcom, Class action) {
        java.util.List all = components(gcom, JButton.class);
        for (int i = 0; i < all.size(); i++)
            if (action.isInstance(((JButton) all.get(i)).getAction()))
                return (JButton) all.get(i);
        return null;
    }

    @Test
    public void doubleClickOpensChatLinesGoBothWaysAndLeavingIsShown() throws Exception {
        // Both members join the channel before alice starts, so the wait below can see both names
        // in the list after she joins.
        ChatClient lucky = new ChatClient("7_lucky", "hi");
        lucky.send("JOIN #sydney=1");
        ChatClient bob = new ChatClient("bob", "beach");
        bob.send("JOIN #sydney=1");
        ChannelDialog sydney = join(start("alice/private", "secret"), "Sydney");
        waitFor("both listed", () -> listed(userList(sydney), "bob") != null && listed(userList(sydney), "7_lucky") != null);

        // 7_lucky's list entry is not valid, so double-clicking it must be refused with a message
        // instead of opening a chat.
        assertFalse(listed(userList(sydney), "7_lucky").isValid());
        doubleClick(userList(sydney), "7_lucky");
        answer("You cannot private 7_lucky");

        doubleClick(userList(sydney), "bob");
        ChatDialog chat = chat("bob");
        say(chat, "hi bob");
        bob.expect("PRIVMSG bob :hi bob");
        bob.send("PRIVMSG alice :hi alice");
        waitForText(chat, "bob: hi alice");
        // Once both clients have quit, alice's next line produces an offline notice in the chat.
        bob.quit();
        lucky.quit();
        say(chat, "still there?");
        waitForText(chat, "*** user has gone offline ***");
    }

    @Test
    public void incomingPrivateOpensTheChatAndGetsTheAwayMessage() throws Exception {
        GcomFramework gcom = start("alice/incoming", "secret");
        // Away and sound are switched on through their toolbar actions, and the wait makes sure
        // both static flags are set before carol writes.
        click(actionButton(gcom, ActionAway.class));
        click(actionButton(gcom, ActionSound.class));
        waitFor("away and sound on", () -> VariableStore.isAway && VariableStore.soundEnabled);
        ChatClient carol = new ChatClient("carol", "hiking");
        carol.send("PRIVMSG alice :are you there?");
        waitForText(chat("carol"), "carol: are you there?");
        // Being away, alice answers the first private automatically with the stored away message.
        carol.expect("PRIVMSG carol :" + VariableStore.awayMessage);
        carol.send("PRIVMSG alice :ok, later");
        waitForText(chat("carol"), "carol: ok, later");
        carol.quit();
    }

    @Test
    public void blockedPrivatesAreKeptUntilTheUnblockAnswer() throws Exception {
        GcomFramework gcom = start("alice/blockedprivates", "secret");
        // Set after start, so privates from a user not yet allowed are held back and answered with
        // the unblock question.
        VariableStore.alwaysBlockPrivates = true;
        ChatClient dave = new ChatClient("dave", "dave's bio");
        dave.send("PRIVMSG alice :hello?");
        dave.expect("PRIVMSG dave :" + VariableStore.unblockQuestion);
        dave.send("PRIVMSG alice :anyone?");
        // Both of dave's lines are kept on his User, the blocked-messages window shows the latest
        // one, and getPrivateChat with false yields no chat yet.
        waitFor("kept", () -> gcom.getUser("dave").getBlockedMessages().size() == 2);
        assertContains(((javax.swing.JTextArea) components(VariableStore.blockedMessages, javax.swing.JTextArea.class).get(0)).getText(),
                "PRIVATE from dave: anyone?");
        assertNull(gcom.getPrivateChat(gcom.getUser("dave"), false));

        // The correct unblock answer releases the kept lines, in order, into a new chat and marks
        // dave allowed.
        dave.send("PRIVMSG alice :" + VariableStore.unblockAnswer);
        ChatDialog chat = chat("dave");
        waitForText(chat, "dave: hello?");
        waitForText(chat, "dave: anyone?");
        assertTrue(gcom.getUser("dave").isAllowed());
        // The unblock question must not reach dave a second time after his later lines.
        assertFalse("asked once", String.valueOf(dave.lines).contains(VariableStore.unblockQuestion));

        ChatClient erin = new ChatClient("erin", "erin's bio");
        // A permanently blocked user gets the question again even after the right answer, and the
        // sleep leaves time for a chat to appear before checking that none did.
        gcom.getUser("erin").setPermanentBlocked(true);
        gcom.blockUser("erin");
        erin.send("PRIVMSG alice :" + VariableStore.unblockAnswer);
        erin.expect("PRIVMSG erin :" + VariableStore.unblockQuestion);
        Thread.sleep(500);
        assertNull(gcom.getPrivateChat(gcom.getUser("erin"), false));

        // With held-back privates off, a message wildcard alone blocks frank;
        // processUneditedWildcards builds the pattern list that messages are checked against.
        VariableStore.alwaysBlockPrivates = false;
        VariableStore.msgWildcardsUnedited = new Vector(Arrays.asList(new String[] { "*buy now*" }));
        GcomUtils.processUneditedWildcards();
        ChatClient frank = new ChatClient("frank", "frank's bio");
        frank.send("PRIVMSG alice :buy now");
        waitForText(chat("frank"), "user was blocked because of the message sent");
        // A fresh User restored from storage shows that the block was saved, not just held in
        // memory.
        User stored = new User("frank", true);
        stored.restore();
        assertTrue(stored.isBlocked());
        dave.quit();
        erin.quit();
        frank.quit();
    }

    @Test
    public void timeAndVersionAreAskedAndAnsweredBetweenGcccUsers() throws Exception {
        ChatClient bob = new ChatClient("bob", "\002gccc user");
        bob.send("JOIN #sydney=1");
        ChannelDialog sydney = join(start("alice/commands", "secret"), "Sydney");
        waitFor("bob listed", () -> listed(userList(sydney), "bob") != null);
        // getPrivateChat with true opens the chat directly instead of double-clicking bob.
        ChatDialog chat = VariableStore.gcom.getPrivateChat(VariableStore.gcom.getUser("bob"), true);
        // /time and /version go out as GCCC_COMMAND_ lines, while an unknown slash command is not
        // sent and is reported in the chat.
        say(chat, "/time");
        bob.expect("PRIVMSG bob :GCCC_COMMAND_TIME");
        say(chat, "/version");
        bob.expect("PRIVMSG bob :GCCC_COMMAND_VERSION");
        say(chat, "/dance");
        waitForText(chat, "*** unknown command: /dance");

        // In the other direction, alice answers the version query with VariableStore.version and
        // the time query with a line that contains the current year.
        bob.send("PRIVMSG alice :GCCC_COMMAND_VERSION");
        bob.expect("PRIVMSG bob :" + VariableStore.version);
        bob.send("PRIVMSG alice :GCCC_COMMAND_TIME");
        // Only the year is checked, so the assertion does not depend on the time format or on the
        // clock moving on during the test.
        assertContains(bob.expect("PRIVMSG bob :"), String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)));
        bob.quit();
    }

    @Test
    public void closedChatIsLoggedInTheDatabaseAndTheLogsFolder() throws Exception {
        GcomFramework gcom = start("alice/logs", "secret");
        // Set after start, so closing the chat also writes a text file next to the database row.
        VariableStore.saveLogToFile = true;
        ChatClient carol = new ChatClient("carol", "hiking");
        carol.send("PRIVMSG alice :remember this");
        ChatDialog chat = chat("carol");
        waitForText(chat, "carol: remember this");
        close(chat);
        // Closing the chat must leave exactly one log row under carol's user ID, holding the
        // conversation text.
        waitFor("log row", () -> LocalDBManager.getLogs(gcom.getUser("carol").getID()).size() == 1);
        assertContains(((ChatLog) LocalDBManager.getLogs(gcom.getUser("carol").getID()).get(0)).getConversation(), "carol: remember this");
        // The file is named from the nick, a space and today's date in yyyy-MM-dd form, inside the
        // profile's logs folder.
        final File log = new File(profileFile("logs", "logs/carol " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt"));
        waitFor("log file", () -> log.exists() && IOManager.loadTextFile(log).contains("carol: remember this"));
        carol.quit();
    }

    // --- file transfer: the other gccc's side of the wire format ---

    private static String readLine(DataInputStream in) throws Exception {
        // Reads the two-byte chars that writeChars produces until a newline and drops the newline;
        // if the stream ends first, readChar throws EOFException.
        StringBuffer sb = new StringBuffer();
        char c;
        while ((c = in.readChar()) != '\n')
            sb.append(c);
        return sb.toString();
    }

    /**
     * Plays the receiving peer. It expects TOTAL 1, then a header whose text before the first
     * space is the byte count, so '5000 photo.jpg' allocates 5000 bytes. It then reads exactly
     * that many bytes, expects END and closes the socket.
     */
    private static byte[] receive(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals("TOTAL 1", readLine(in));
        String header = readLine(in);
        byte[] bytes = new byte[Integer.parseInt(header.substring(0, header.indexOf(' ')))];
        in.readFully(bytes);
        assertEquals("END", readLine(in));
        socket.close();
        return bytes;
    }

    /**
     * Mirror of receive: the same char-encoded lines are written around the raw bytes, and closing
     * the stream also closes the socket.
     */
    private static void send(Socket socket, String name, byte[] bytes) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeChars("TOTAL 1\n" + bytes.length + " " + name + "\n");
        out.write(bytes);
        out.writeChars("END\n");
        out.close();
    }

    /**
     * Waits for a line containing the command and returns the text from the command up to, but not
     * including, the line's last char, which drops the trailing wrapper character; split on
     * spaces, index 1 is the host and index 2 the port.
     */
    private static String action(ChatClient c, String command) throws Exception {
        String line = c.expect(command);
        return line.substring(line.indexOf(command), line.length() - 1);
    }

    /** Drops the file on the chat window's conversation, as a file manager does. */
    private static void drop(ChatDialog chat, final File file) throws Exception {
        final CustomTextPane pane = conversation(chat);
        // The event subclass reports a file-list flavor, returns a Transferable holding just this
        // file, and turns acceptDrop and dropComplete into no-ops, so the pane's drop handler runs
        // on the event thread without a real drag session.
        edt(() -> pane.getDropTarget().drop(new DropTargetDropEvent(pane.getDropTarget().getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public DataFlavor[] getCurrentDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return getCurrentDataFlavors();
                    }

                    // Every flavor is reported as supported, and getTransferData returns the
                    // one-file list whatever flavor is asked for.
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return true;
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        return Arrays.asList(new File[] { file });
                    }
                };
            }

            public void acceptDrop(int action) {
            }

            public void dropComplete(boolean success) {
            }
        }));
    }

    @Test
    public void filesGoBothWaysWhicheverSideListens() throws Exception {
        GcomFramework gcom = start("alice/files", "secret");
        File received = new File(profileFile("files", "received"));
        received.mkdirs();
        // Received files land in a subfolder per sender under this folder, as the later checks on
        // bob/first.jpg show.
        VariableStore.receivedFilesDirectory = received.getPath();
        // A seeded Random gives a fixed 5000-byte payload, compared byte for byte after each
        // transfer.
        byte[] photo = new byte[5000];
        new java.util.Random(7).nextBytes(photo);
        File file = new File(profileFile("files", "photo.jpg"));
        FileOutputStream out = new FileOutputStream(file);
        out.write(photo);
        out.close();

        ChatClient bob = new ChatClient("bob", "\002gccc bob");
        bob.send("PRIVMSG alice :hi");
        ChatDialog chat = chat("bob");

        // alice sends, bob listens (SERVER)
        drop(chat, file);
        // Dropping the file makes alice offer it to bob; he answers with the port of his own
        // listener, where port 0 asks the system for any free port.
        action(bob, "FILE_SEND_REQUEST");
        ServerSocket server = new ServerSocket(0);
        bob.send("PRIVMSG alice :\001SERVER 127.0.0.1 " + server.getLocalPort() + "\001");
        assertArrayEquals(photo, receive(server.accept()));
        server.close();

        // alice sends, bob cannot listen: alice listens (REVERSE_ROLES, REQUEST_FILES)
        drop(chat, file);
        action(bob, "FILE_SEND_REQUEST");
        // With REVERSE_ROLES, alice opens the listener herself and sends REQUEST_FILES with her
        // host and port.
        bob.send("PRIVMSG alice :\001REVERSE_ROLES\001");
        String[] request = action(bob, "REQUEST_FILES").split(" ");
        assertArrayEquals(photo, receive(new Socket(request[1], Integer.parseInt(request[2]))));

        // bob sends, alice listens (SERVER)
        bob.send("PRIVMSG alice :\001FILE_SEND_REQUEST\001");
        // When bob offers a file, alice answers SERVER with her host and port, and bob connects
        // and pushes the stream.
        String[] offer = action(bob, "SERVER").split(" ");
        send(new Socket(offer[1], Integer.parseInt(offer[2])), "first.jpg", photo);
        waitFor("first.jpg", () -> Arrays.equals(photo, Files.readAllBytes(new File(received, "bob/first.jpg").toPath())));

        // bob sends and listens (REQUEST_FILES): alice connects
        server = new ServerSocket(0);
        // REQUEST_FILES from bob makes alice connect to his listener and read what he sends.
        bob.send("PRIVMSG alice :\001REQUEST_FILES 127.0.0.1 " + server.getLocalPort() + "\001");
        send(server.accept(), "second.jpg", photo);
        waitFor("second.jpg", () -> Arrays.equals(photo, Files.readAllBytes(new File(received, "bob/second.jpg").toPath())));
        server.close();
        bob.quit();
    }
}

/*
 * Covers the client's path from launch to exit: login checks and the remembered login, favourites
 * and member rooms in the room tree, the database check that opens the Optimizer, import of an
 * older settings file, and what closing the main window saves. Each test starts from the login
 * window or from a profile through the shared Harness methods. Each one asserts through
 * VariableStore, LocalDBManager, IOManager and User, and through the visible tree and labels.
 * Several tests also drive a second ChatClient so the client can be observed from the server's
 * side. VariableStore.updateRequired is static and is reset at the end of its test so that later
 * starts proceed normally.
 */
package com.bp.gccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

import com.bp.gccc.optimizer.Optimizer;

/** Start, login, website, profile, settings import, room list, connection, close. */
public class StartTest extends Harness {

    @Test
    public void loginChecksInputAndWebsiteThenRemembersWhenAsked() throws Exception {
        // File.delete returns false without throwing when the .gccc entry in the home directory is
        // absent, so a clean machine is fine here.
        new File(System.getProperty("user.home"), ".gccc").delete();
        UserLogin login = launch();
        // An empty login is refused with a "cannot be blank" message; a wrong password gives the
        // login-failed message and the login window shows again.
        click(button(login, "Log in"));
        answer("cannot be blank");
        typeLogin(login, "alice", "wrong");
        answer("Could not login to gay.com");
        waitFor("login dialog again", () -> login.isShowing());
        typeLogin(login, "alice", "secret");
        // After a good login the main window is taken from VariableStore.gcom.
        GcomFramework gcom = VariableStore.gcom;
        waitFor("connected", () -> gcom.isShowing() && connected(gcom));
        JTree tree = tree(gcom);
        // Rooms are looked up beneath their category node, which is itself looked up with a null
        // parent.
        assertNotNull(node(tree, node(tree, null, "Sydney"), "Sydney gay"));
        assertNotNull(node(tree, node(tree, null, "Members only"), "Paid members lounge"));
        assertContains(text(find(gcom, javax.swing.JLabel.class, "connected")), "connected");

        // the settings dialog's "remember login" stores saveLogin; it takes effect at the next start
        VariableStore.properties.setProperty("saveLogin", "true");
        // Stored through setSettings before closing, so the next start reads saveLogin=true and
        // saves the login.
        LocalDBManager.setSettings(VariableStore.properties);
        close(gcom);
        start("alice", "secret");
        close(VariableStore.gcom);
        // The saved password is only checked not to equal the plain text, so any encoding of it
        // passes.
        Properties saved = IOManager.loadLogin();
        assertEquals("alice", saved.getProperty("username"));
        assertFalse("secret".equals(saved.getProperty("password")));

        // A fresh launch must fill both fields from the stored login, with the password turned
        // back into "secret", and log in with them.
        UserLogin remembered = launch();
        assertEquals("alice", ((JTextField) find(remembered, JTextField.class, "alice")).getText());
        assertEquals("secret", new String(((JPasswordField) components(remembered, JPasswordField.class).get(0)).getPassword()));
        click(button(remembered, "Log in"));
        waitFor("connected with the remembered login", () -> VariableStore.gcom.isShowing() && connected(VariableStore.gcom));
    }

    @Test
    public void favouritesStayAfterRestartAndCanBeRemoved() throws Exception {
        GcomFramework gcom = start("bob/favourites", "secret");
        JTree tree = tree(gcom);
        select(tree, room(tree, "Melbourne"));
        click(button(gcom, "Add favourite"));
        // Favourite nodes are labelled "room - category", e.g. "Melbourne - Melbourne"; waitFor
        // covers the node appearing after the click returns.
        waitFor("favourite shown", () -> node(tree, node(tree, null, "Favourites"), "Melbourne - Melbourne") != null);
        close(gcom);

        // A second start with the same profile must rebuild the favourite from storage.
        GcomFramework again = start("bob/favourites", "secret");
        JTree tree2 = tree(again);
        DefaultMutableTreeNode favourite = node(tree2, node(tree2, null, "Favourites"), "Melbourne - Melbourne");
        assertNotNull(favourite);
        select(tree2, favourite);
        click(button(again, "Remove favourite"));
        waitFor("favourite removed", () -> node(tree2, node(tree2, null, "Favourites"), "Melbourne - Melbourne") == null);
        // Removal must also reach storage, where the favourite is kept as "#melbourne=*".
        assertFalse(LocalDBManager.getList(LocalDBManager.FAVOURITES).contains("#melbourne=*"));
    }

    @Test
    public void memberCreatedRoomsAreListed() throws Exception {
        ChatClient dave = new ChatClient("dave", "hi");
        // The member room must exist before carol's client asks for the list, so dave's own JOIN
        // is awaited first.
        dave.send("JOIN #_daves_den=1");
        dave.expect("JOIN #_daves_den=1");
        GcomFramework gcom = start("carol/rooms", "secret");
        click(button(gcom, "Member rooms"));
        JTree tree = tree(gcom);
        // The room is shown with underscores turned into spaces and its member count in brackets:
        // "#_daves_den" with one member becomes "daves den (1)".
        waitFor("member room", () -> node(tree, node(tree, null, "Member created rooms"), "daves den (1)") != null);
        dave.quit();
    }

    @Test
    public void oldDatabaseOpensTheOptimizerInsteadOfStarting() throws Exception {
        // An empty database folder in erin's profile is enough to make the client ask for the
        // update instead of starting.
        new File(profileFile("erin", "database")).mkdirs();
        typeLogin(launch(), "erin", "secret");
        answer("need to update your database");
        Optimizer optimizer = (Optimizer) window(Optimizer.class, "Optimizer");
        // The main window must not show; the static flag is reset because it would otherwise stop
        // the next start.
        assertTrue(VariableStore.updateRequired);
        optimizer.dispose();
        assertFalse(VariableStore.gcom.isShowing());
        VariableStore.updateRequired = false;
    }

    @Test
    public void oldSettingsFileIsImportedAndRemoved() throws Exception {
        File profile = new File(profileFile("imported", ""));
        // The profile is built by hand with an old settings.dat and a comments folder holding one
        // file per user.
        new File(profile, "comments").mkdirs();
        FileWriter w = new FileWriter(new File(profile, "settings.dat"));
        // One key=value per line with one entry per list, so each imported list prints as a
        // one-element list such as [*spam*].
        w.write("nickWildcards=*spam*\nbioWildcards=*cheap*\nmsgWildcards=*buy now*\nfavourites=#sydney_gay=*\n"
                + "highlights=party\nfriends=bob\nbannedUsers=carol\nawayMessage=back soon\n");
        w.close();
        w = new FileWriter(new File(profile, "comments/bob.dat"));
        w.write("met in Sydney");
        w.close();

        // Starting with this profile must import both old sources and then delete them.
        GcomFramework gcom = start("dave/imported", "secret");
        assertFalse(new File(profile, "settings.dat").exists());
        assertFalse(new File(profile, "comments").exists());
        assertEquals("[*spam*]", VariableStore.nickWildcardsUnedited.toString());
        assertEquals("[*cheap*]", VariableStore.bioWildcardsUnedited.toString());
        assertEquals("[*buy now*]", VariableStore.msgWildcardsUnedited.toString());
        assertEquals("[party]", VariableStore.highlights.toString());
        assertEquals("back soon", VariableStore.awayMessage);
        JTree tree = tree(gcom);
        assertNotNull(node(tree, node(tree, null, "Favourites"), "Sydney gay - Sydney"));
        // restore must succeed for both imported users; friends becomes bob's friend flag,
        // bannedUsers carol's blocked flag, and comments/bob.dat bob's comment.
        User bob = new User("bob", true);
        assertTrue(bob.restore());
        assertTrue(bob.isFriend());
        assertEquals("met in Sydney", bob.getComment());
        User carol = new User("carol", true);
        assertTrue(carol.restore());
        assertTrue(carol.isBlocked());
        // Joining a room afterwards checks that the imported profile still works online.
        join(gcom, "Sydney");
    }

    @Test
    public void closingTheMainWindowQuitsKeepsBoundsAndSettingsAndExits() throws Exception {
        GcomFramework gcom = start("frank/closing", "secret");
        // erin's whois answer 311 shows that frank is online before the window is closed.
        ChatClient erin = new ChatClient("erin", "hello");
        erin.send("whois frank");
        erin.expect(" 311 erin frank ");
        // Bounds set inside edt must be saved as "x y width height", here "20 30 640 480".
        edt(() -> gcom.setBounds(new Rectangle(20, 30, 640, 480)));
        VariableStore.properties.setProperty("awayMessage", "gone fishing");
        close(gcom);
        // Closing the main window must end with exit status 0.
        assertEquals(Integer.valueOf(0), exitStatus);
        erin.send("whois frank");
        // After the close, whois answers 701 instead of 311, so frank's chat connection has ended.
        erin.expect(" 701 erin frank");
        // awayMessage was set only in VariableStore.properties, so finding it in LocalDBManager
        // shows that closing writes the settings.
        Properties settings = LocalDBManager.getSettings();
        assertEquals("20 30 640 480", settings.getProperty("windowMain"));
        assertEquals("gone fishing", settings.getProperty("awayMessage"));
        erin.quit();
    }
}

/*
 * Exercises the two search windows of the running client. The user search covers members seen in a
 * channel and matches on nick or bio regardless of case. The database search covers stored users
 * and leads to their details and editor windows. Text is entered on the event thread, and results
 * are read back as the space-joined nicks of the result list. The database test first has bob send
 * a message, then checks that the quick search, the details and a restored User all reflect him.
 */
package com.bp.gccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/** Searching the known users and the database; user details and editor. */
public class SearchTest extends Harness {

    /**
     * Sets the text and fires the field's action on the event thread, as pressing Enter would,
     * which starts the search.
     */
    private static void enter(final JTextField field, final String text) throws Exception {
        edt(() -> {
            field.setText(text);
            field.postActionEvent();
        });
    }

    /**
     * Joins the nicks of all Users in the list model with single spaces; an empty list gives an
     * empty string.
     */
    private static String nicks(JList list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.getModel().getSize(); i++)
            sb.append(((User) list.getModel().getElementAt(i)).getNick()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void searchFindsKnownUsersByNickOrBio() throws Exception {
        ChatClient bob = new ChatClient("bob", "loves surfing");
        bob.send("JOIN #sydney=1");
        ChatClient carol = new ChatClient("carol", "reads books");
        carol.send("JOIN #sydney=1");
        GcomFramework gcom = start("alice/search", "secret");
        ChannelDialog sydney = join(gcom, "Sydney");
        waitFor("both listed", () -> listed(userList(sydney), "bob") != null && listed(userList(sydney), "carol") != null);

        click(button(gcom, "Search"));
        SearchDialog search = (SearchDialog) window(SearchDialog.class, "User search");
        JTextField field = (JTextField) components(search, JTextField.class).get(0);
        JList list = (JList) components(search, JList.class).get(0);
        // 'SURF' finds bob through his bio, so matching ignores case, 'caro' matches part of
        // carol's nick, and a blank query is refused with a label.
        enter(field, "SURF");
        waitFor("bob found by bio", () -> nicks(list).equals("bob"));
        enter(field, "caro");
        waitFor("carol found by nick", () -> nicks(list).equals("carol"));
        enter(field, "  ");
        waitFor("blank refused", () -> find(search, JLabel.class, "cannot be blank") != null);

        // Double-clicking a result opens the private chat with that user.
        doubleClick(list, "carol");
        window(ChatDialog.class, "carol");
        bob.quit();
        carol.quit();
    }

    @Test
    public void databaseSearchOpensDetailsAndTheEditorSaves() throws Exception {
        GcomFramework gcom = start("alice/database", "secret");
        ChatClient bob = new ChatClient("bob", "loves surfing");
        // bob writes first, so he is stored with a conversation and his picture before the chat is
        // closed.
        bob.send("PRIVMSG alice :hello from the beach");
        ChatDialog chat = (ChatDialog) window(ChatDialog.class, "bob");
        waitForText(chat, "bob: hello from the beach");
        waitFor("his picture stored", () -> new java.io.File(profileFile("database", "photos/bob/1.jpg")).exists());
        close(chat);

        click(button(gcom, "Database"));
        DBSearchDialog db = (DBSearchDialog) window(DBSearchDialog.class, "Database Search");
        List fields = components(db, JTextField.class);
        JList list = (JList) components(db, JList.class).get(0);
        // Go with empty fields runs the quick search, which lists the users that have logs.
        click(button(db, "Go"));
        waitFor("quick search: users with logs", () -> nicks(list).equals("bob"));
        doubleClick(list, "bob");
        say(window(ChatDialog.class, "bob"), "back again");
        bob.expect("PRIVMSG bob :back again");
        // Allowing bob in memory, then searching again, checks that the result list shows his
        // current state.
        gcom.getUser("bob").setAllowed(true);
        // The first field is the nick, and 'BO' finds bob regardless of case.
        edt(() -> ((JTextField) fields.get(0)).setText("BO"));
        click(button(db, "Search"));
        waitFor("bob by nick", () -> nicks(list).equals("bob"));
        waitFor("bob shown allowed", () -> ((User) list.getModel().getElementAt(0)).isAllowed());

        edt(() -> list.setSelectedIndex(0));
        List buttons = components(db, javax.swing.JButton.class);
        // The userInfo button is found by its action command, and every button that matches is
        // clicked.
        for (int i = 0; i < buttons.size(); i++)
            if ("userInfo".equals(((javax.swing.JButton) buttons.get(i)).getActionCommand()))
                click((javax.swing.JButton) buttons.get(i));
        UserDetails details = (UserDetails) window(UserDetails.class, "Details for bob");
        assertEquals(1, ((JList) components(details, JList.class).get(0)).getModel().getSize());
        waitFor("his photo shown", () -> ((ImagePanel) components(details, ImagePanel.class).get(0)).images.size() == 1);

        click(button(details, "Edit"));
        UserEditor editor = (UserEditor) window(UserEditor.class, "Edit bob");
        List editorFields = components(editor, JTextField.class);
        // Editor controls by index: field 1 is the location, field 3 the age, the second text area
        // the comment and the first combo the role, as the checks on the restored User below
        // confirm.
        edt(() -> {
            ((JTextField) editorFields.get(1)).setText("Bondi");
            ((JTextField) editorFields.get(3)).setText("30");
            ((JTextArea) components(editor, JTextArea.class).get(1)).setText("met at the beach");
            ((JComboBox) components(editor, JComboBox.class).get(0)).setSelectedIndex(1);
        });
        click(button(editor, "Save"));
        waitFor("saved", () -> !editor.isShowing());
        User stored = new User("bob", true);
        assertTrue(stored.restore());
        assertEquals("Bondi", stored.getLocation());
        assertEquals("met at the beach", stored.getComment());
        assertEquals(30, stored.getAge());
        assertEquals(1, stored.getRole());

        // An unknown nick gives 'Search returned 0'; clearing the nick and putting 30 in the
        // fourth field then finds bob by the age just saved.
        edt(() -> ((JTextField) fields.get(0)).setText("nobody"));
        click(button(db, "Search"));
        waitFor("none", () -> find(db, JLabel.class, "Search returned 0") != null);
        edt(() -> {
            ((JTextField) fields.get(0)).setText("");
            ((JTextField) fields.get(3)).setText("30");
        });
        click(button(db, "Search"));
        waitFor("bob by age", () -> nicks(list).equals("bob") && find(db, JLabel.class, "Search returned 1") != null);
        bob.quit();
    }
}

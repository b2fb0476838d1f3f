/*
 * Drives the settings dialog and the bio change end to end, finding Swing parts by the title of
 * their framed panel, their button text or their checkbox label, then checking both the stored
 * values and their effect on a live chat room. The first test adds a nick wildcard, a highlight, a
 * user action and font size 16, and turns off JOIN announcements. It saves, then verifies
 * LocalDBManager, the style of a newly joined room and that a matching nick is blocked. It then
 * reopens the dialog, makes changes and cancels, and confirms that neither VariableStore nor a
 * restart with the same profile shows them. The second test changes the bio and checks that
 * another ChatClient gets it at once and again after a new login.
 */
package com.bp.gccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.StyleConstants;

import org.junit.Test;

/** The settings dialog and the change of bio. */
public class SettingsTest extends Harness {

    /** The part of the dialog framed with the title. */
    private static JPanel titled(Container c, String title) {
        // Walks every JPanel that components returns under c and keeps the first whose border is a
        // TitledBorder with exactly this title, so of two frames with the same title only the
        // earlier one in that order is reachable.
        List panels = components(c, JPanel.class);
        for (int i = 0; i < panels.size(); i++) {
            JPanel p = (JPanel) panels.get(i);
            if (p.getBorder() instanceof TitledBorder && ((TitledBorder) p.getBorder()).getTitle().equals(title))
                return p;
        }
        // Null when no frame has the title; callers pass the result on without checking it.
        return null;
    }

    private static SettingsDialog settings(GcomFramework gcom) throws Exception {
        click(button(gcom, "Settings"));
        // Also called for the second round after the first dialog was saved and hidden, so the
        // lookup must return the newly opened window, matched by class and the title text "gccc
        // settings for".
        return (SettingsDialog) window(SettingsDialog.class, "gccc settings for");
    }

    private static JCheckBox box(Container c, String text) throws Exception {
        return (JCheckBox) find(c, JCheckBox.class, text);
    }

    private static String listed(Container c, String title) {
        // Takes the first JList in the titled frame and appends each model entry followed by one
        // space, e.g. entries *king* and *x* give "*king* *x* ", so assertContains can test
        // membership as a substring.
        JList list = (JList) components(titled(c, title), JList.class).get(0);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.getModel().getSize(); i++)
            sb.append(list.getModel().getElementAt(i)).append(' ');
        return sb.toString();
    }

    @Test
    public void settingsAreSavedAppliedShownAgainKeptAndCancelled() throws Exception {
        GcomFramework gcom = start("alice/settings", "secret");
        SettingsDialog dialog = settings(gcom);
        // Each add button opens a prompt that answer handles, matched by its message text, with
        // option index 0 and the text to enter.
        click(button(titled(dialog, "wildcards for nicks"), "add"));
        answer("enter wildcard to add", 0, "*king*");
        click(button(titled(dialog, "setup highlights"), "add"));
        answer("", 0, "party");
        // The action frame's two text fields are taken in component order, name first and command
        // second; the add button below stores them together, as "wave\t/me waves at %n" in the
        // assertion further down shows.
        List fields = components(titled(dialog, "setup user actions"), JTextField.class);
        edt(() -> {
            ((JTextField) fields.get(0)).setText("wave");
            ((JTextField) fields.get(1)).setText("/me waves at %n");
        });
        click(button(titled(dialog, "setup user actions"), "add"));
        // The size box is found by content rather than position: of the frame's combo boxes, only
        // those whose model holds "16" get it selected; the cast expects each of them to use a
        // DefaultComboBoxModel.
        List combos = components(titled(dialog, "Default font"), JComboBox.class);
        for (int i = 0; i < combos.size(); i++) {
            JComboBox combo = (JComboBox) combos.get(i);
            if (((javax.swing.DefaultComboBoxModel) combo.getModel()).getIndexOf("16") >= 0)
                edt(() -> combo.setSelectedItem("16"));
        }
        // box throws checked exceptions, which the lambda passed to edt cannot, so they are
        // rethrown wrapped in a RuntimeException.
        edt(() -> {
            try {
                box(dialog, "announce JOIN").setSelected(false);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        click(button(dialog, "save"));
        // Storage is read only after the dialog has disappeared, so the save has completed before
        // the assertions run.
        waitFor("saved", () -> !dialog.isShowing());

        // Each user action is stored as its name and command joined by a tab; checkbox and font
        // choices go into the settings properties as the strings "false" and "16".
        assertTrue(LocalDBManager.getList(LocalDBManager.WILDCARDS_NICK).contains("*king*"));
        assertTrue(LocalDBManager.getList(LocalDBManager.HIGHLIGHTS).contains("party"));
        assertTrue(LocalDBManager.getList(LocalDBManager.ACTIONS).contains("wave\t/me waves at %n"));
        assertEquals("false", LocalDBManager.getSettings().getProperty("showJoin"));
        assertEquals("16", LocalDBManager.getSettings().getProperty("fontSize"));

        ChannelDialog sydney = join(gcom, "Sydney");
        // The saved size must reach the "regular" style of the conversation in a room joined after
        // saving.
        assertEquals(16, StyleConstants.getFontSize(conversation(sydney).getStyledDocument().getStyle("regular")));
        // spamking matches the new *king* wildcard; bob matches nothing and counts as normal.
        ChatClient troll = new ChatClient("spamking", "just browsing");
        troll.send("JOIN #sydney=1");
        ChatClient bob = new ChatClient("bob", "beach");
        bob.send("JOIN #sydney=1");
        // spamking blocked by the new nick wildcard
        waitForStats(sydney, "normal: 2    blocked: 1");
        // With showJoin off, bob's arrival is counted but prints no "entered" line.
        assertFalse(conversation(sydney).getText().indexOf("--> bob entered") >= 0);

        // Second round: changes made here and then cancelled must leave the live state untouched.
        SettingsDialog again = settings(gcom);
        assertContains(listed(again, "wildcards for nicks"), "*king*");
        assertFalse(box(again, "announce JOIN").isSelected());
        click(button(titled(again, "wildcards for nicks"), "add"));
        answer("enter wildcard to add", 0, "*jack*");
        edt(() -> {
            try {
                box(again, "announce JOIN").setSelected(true);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Row 0, the wave action, is selected before edit; the prompt answered next is titled with
        // that action's name.
        JTable actions = (JTable) components(titled(again, "setup user actions"), JTable.class).get(0);
        edt(() -> actions.setRowSelectionInterval(0, 0));
        click(button(titled(again, "setup user actions"), "edit"));
        answer("Change action for wave", 0, "/me hugs %n");
        click(button(again, "cancel"));
        waitFor("cancelled", () -> !again.isShowing());
        // After cancel, VariableStore still holds the saved values: no *jack* wildcard, the old
        // wave command and showJoin false.
        assertFalse(VariableStore.nickWildcardsUnedited.contains("*jack*"));
        assertEquals("/me waves at %n", ((UserAction) VariableStore.userActions.get(0)).getAction());
        assertFalse(VariableStore.showJoin);

        close(gcom);
        // A restart with the same profile reloads from storage: the saved values return, and the
        // cancelled *jack* never reached it.
        start("alice/settings", "secret");
        assertTrue(VariableStore.nickWildcardsUnedited.contains("*king*"));
        assertFalse(VariableStore.nickWildcardsUnedited.contains("*jack*"));
        assertTrue(VariableStore.highlights.contains("party"));
        assertEquals("wave", ((UserAction) VariableStore.userActions.get(0)).getName());
        assertFalse(VariableStore.showJoin);
        troll.quit();
        bob.quit();
    }

    @Test
    public void newBioIsSentSeenAndUsedAtTheNextLogin() throws Exception {
        // bob joins first so that he is in the room to receive carol's JOIN line.
        ChatClient bob = new ChatClient("bob", "beach");
        bob.send("JOIN #sydney=1");
        GcomFramework gcom = start("carol/bio", "secret");
        join(gcom, "Sydney");
        // carol's JOIN carries her info field: "0:", her image path, "#", then \002 with nothing
        // after it, since no bio has been set yet.
        bob.expect("JOIN #sydney=1 :0:/images/carol.jpg#\002");
        click(button(gcom, "Change bio"));
        // Change bio reuses LoginDialog, found by its "Select new bio" title; its first text field
        // takes the new bio.
        LoginDialog dialog = (LoginDialog) window(LoginDialog.class, "Select new bio");
        edt(() -> ((JTextField) components(dialog, JTextField.class).get(0)).setText("hiking all weekend"));
        click(button(dialog, "change bio"));
        // bob sees the change at once as a USERINFO line under carol's prefix, with the same info
        // field now ending in the new bio.
        bob.expect(":carol!1_1003@* USERINFO carol :0:/images/carol.jpg#\002hiking all weekend");

        close(gcom);
        // After the restart, bob's whois reply (numeric 311) must still end in the new bio, so the
        // bio has to come from what carol's client stored.
        start("carol/bio", "secret");
        bob.send("whois carol");
        assertContains(bob.expect(" 311 bob carol "), "#\002hiking all weekend");
        bob.quit();
    }
}

/*
 * Checks profiles against a ChatClient member: thumbnails in the channel list, public and private
 * pictures in the profile, and unlocking them. The member can unlock by his own web call, or
 * through a photo request that is sent and answered. The profile helper selects a user, presses
 * the showprofile command, then waits for a CHAT button as the sign that the dialog is filled.
 * Picture widths are read from the User's stored profile images, so a locked private picture is
 * told apart from an unlocked one by its width.
 */
package com.bp.gccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.Test;

/** Profiles with public and private pictures, thumbnails, photo unlock requests. */
public class ProfileTest extends Harness {

    /**
     * Returns the first AbstractButton in the container whose action command equals the given one,
     * or null; a button with a null command cannot match, because equals is called on the
     * argument.
     */
    private static AbstractButton command(java.awt.Container c, String command) {
        List all = components(c, AbstractButton.class);
        for (int i = 0; i < all.size(); i++)
            if (command.equals(((AbstractButton) all.get(i)).getActionCommand()))
                return (AbstractButton) all.get(i);
        return null;
    }

    /** Opens the profile of the user selected in the channel, as its picture button does. */
    private static ProfileDialog profile(ChannelDialog channel, String nick) throws Exception {
        final JList list = userList(channel);
        // The user is selected on the event thread before the click, because the showprofile
        // command opens the selected user's profile.
        edt(() -> list.setSelectedValue(listed(list, nick), false));
        click(command(channel, "showprofile"));
        ProfileDialog profile = (ProfileDialog) window(ProfileDialog.class, "*" + nick + "*");
        waitFor("profile loaded", () -> find(profile, AbstractButton.class, "CHAT") != null);
        return profile;
    }

    /**
     * Width of the picture at the given index in the profile's image list; with a null observer,
     * getWidth returns -1 while the width is not yet known.
     */
    private static int width(User u, int picture) {
        return ((Image) u.getProfile().getImages().get(picture)).getWidth(null);
    }

    @Test
    public void profileShowsPublicPicturesThenPrivateOnesOnceUnlocked() throws Exception {
        ChatClient bob = new ChatClient("bob", "beach");
        bob.send("JOIN #sydney=1");
        GcomFramework gcom = start("alice/profile", "secret");
        // Thumbnails are turned on after start but before joining, so bob's entry gets an icon and
        // a 60-pixel-high cell.
        VariableStore.showThumbnails = true;
        ChannelDialog sydney = join(gcom, "Sydney");
        waitFor("bob's thumbnail", () -> listed(userList(sydney), "bob").getIcon() != null);
        JList list = userList(sydney);
        assertEquals(60, list.getCellRenderer().getListCellRendererComponent(list, listed(list, "bob"), 0, false, false)
                .getPreferredSize().height);

        ProfileDialog profile = profile(sydney, "bob");
        User u = gcom.getUser("bob");
        // The second picture is private and still locked, held at 100 pixels wide against 200 for
        // the public one; after the unlock below it is 200 too.
        assertEquals("[false, true]", u.getProfile().getPrivates().toString());
        assertEquals("[bob in public, bob in private]", u.getProfile().getCaptions().toString());
        assertEquals(200, width(u, 0));
        assertEquals(100, width(u, 1));

        click(button(profile, "CHAT"));
        window(ChatDialog.class, "bob");
        // After the chat opens, his public picture is expected on disk under photos/bob in the
        // profile.
        waitFor("his public picture stored", () -> new File(profileFile("profile", "photos/bob/1.jpg")).exists());

        // bob unlocks through the web call, alice is told in the chat, and reopening the profile
        // reloads the second picture as public at full width.
        bob.web("/privates?action=unlock&name=alice");
        waitForText(window(ChatDialog.class, "bob"), "*** bob has unlocked his private photos!");
        profile(sydney, "bob");
        assertEquals("[false, false]", gcom.getUser("bob").getProfile().getPrivates().toString());
        assertEquals(200, width(gcom.getUser("bob"), 1));
        bob.quit();
    }

    @Test
    public void photoRequestsAreAskedAnsweredAndTheLockFollows() throws Exception {
        ChatClient carol = new ChatClient("carol", "hiking");
        carol.send("JOIN #sydney=1");
        GcomFramework gcom = start("dave/privates", "secret");
        ChannelDialog sydney = join(gcom, "Sydney");
        waitFor("carol listed", () -> listed(userList(sydney), "carol") != null);
        ProfileDialog profile = profile(sydney, "carol");
        // Button 2 selects the second picture, the private one whose caption then appears.
        click(button(profile, "2"));
        waitFor("private picture chosen", () -> find(profile, javax.swing.JLabel.class, "carol in private") != null);
        final ImageLabel picture = (ImageLabel) components(profile, ImageLabel.class).get(0);
        // The click is posted without waiting, so the test thread stays free to answer the message
        // that the click raises.
        javax.swing.SwingUtilities.invokeLater(() -> {
            picture.dispatchEvent(new java.awt.event.MouseEvent(picture, java.awt.event.MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false));
        });
        answer("Private picture request sent");
        carol.expect("PRIVMSG carol :\001PRIVATESREQPERM");

        // carol's own request makes dave's side ask; answering grants it, which sends the granted
        // NOTICE and shows the unlock in the chat.
        carol.send("PRIVMSG dave :\001PRIVATESREQPERM :8:#hiking\001");
        answer("carol is requesting access to your private photos");
        carol.expect("NOTICE carol :privates granted dave");
        ChatDialog chat = (ChatDialog) window(ChatDialog.class, "carol");
        waitForText(chat, "*** You have unlocked your private photos for carol!");
        AbstractButton lock = command(chat, "lockPhotos");
        waitFor("shown unlocked", () -> lock.getToolTipText().startsWith("Your private photos are unlocked"));

        // The lock button toggles: each click sends revoked or granted, and its tooltip follows.
        click(lock);
        carol.expect("NOTICE carol :privates revoked dave");
        waitFor("shown locked", () -> lock.getToolTipText().startsWith("Your private photos are locked"));
        click(lock);
        carol.expect("NOTICE carol :privates granted dave");
        waitFor("shown unlocked again", () -> lock.getToolTipText().startsWith("Your private photos are unlocked"));
        carol.quit();
    }
}

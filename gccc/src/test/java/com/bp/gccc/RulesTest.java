/*
 * Unit checks on rules that need no running client: wildcard conversion, the blocking decision,
 * protocol line parsing, and nick and file name conversion. The tests write VariableStore static
 * fields and never reset them, so later code in the same run sees whatever values were left.
 */
package com.bp.gccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The rules the client rests on: wildcards, blocking order, protocol lines and names. */
public class RulesTest {

    /**
     * Wraps the array in a Vector, the type the wildcard fields hold.
     */
    private static Vector list(String[] items) {
        return new Vector(Arrays.asList(items));
    }

    private static User user(String nick, String bio) {
        User u = new User(nick, true);
        u.setUpdate(false);
        u.setBio(bio);
        return u;
    }

    @Test
    public void wildcardsBecomePatternsAndRegularExpressionsStayAsTheyAre() {
        // Plain wildcards are lowercased, '*' becomes '.*' and other regex characters are escaped,
        // so '*.Bob?' turns into .*\.bob\? and '*$5*' matches a literal dollar sign; a 'regex: '
        // prefix is stripped and the rest is kept as written.
        assertEquals(".*\\.bob\\?", GcomUtils.fixWildcard("*.Bob?"));
        assertTrue("my.bob?".matches(GcomUtils.fixWildcard("*.Bob?")));
        assertFalse("mybob!".matches(GcomUtils.fixWildcard("*.Bob?")));
        assertEquals("a|b", GcomUtils.fixWildcard("regex: a|b"));
        assertTrue("pay $5 now".matches(GcomUtils.fixWildcard("*$5*")));
        assertEquals(".*my profile:.*", GcomUtils.fixWildcard("regex: .*my profile:.*"));

        VariableStore.nickWildcardsUnedited = list(new String[] { "*spam*" });
        VariableStore.msgWildcardsUnedited = list(new String[] { ".*buy.*", "cheap" });
        VariableStore.bioWildcardsUnedited = new Vector();
        VariableStore.nickWildcards = new Vector();
        VariableStore.msgWildcards = new Vector();
        VariableStore.bioWildcards = new Vector();
        // nickWildcards gets .*spam.*, msgWildcards keeps .*buy.* and cheap as they stand, and
        // each unedited message entry is stored back with the 'regex: ' prefix.
        GcomUtils.processUneditedWildcards();
        assertEquals("[.*spam.*]", VariableStore.nickWildcards.toString());
        assertEquals("[.*buy.*, cheap]", VariableStore.msgWildcards.toString());
        assertEquals("[regex: .*buy.*, regex: cheap]", VariableStore.msgWildcardsUnedited.toString());
    }

    @Test
    public void blockingChecksYourselfAllowedNickAndBioInThatOrder() {
        // localMode is on with an account named alice; the last check shows that with localMode
        // off, the same spam nick and a blank bio are not blocked.
        VariableStore.localMode = true;
        VariableStore.account = new Account("alice", "secret");
        VariableStore.nickWildcards = list(new String[] { ".*spam.*" });
        VariableStore.bioWildcards = list(new String[] { ".*cheap.*" });
        VariableStore.blockBioIsBlank = true;
        VariableStore.blockBioContainsNick = true;

        // Cases in order: your own nick is not blocked even with a blank bio, an allowed user
        // passes despite a spam nick, then the nick list, a blank bio, a bio containing the nick,
        // and the bio list block; 'I am Bob' counts as containing bob, while the mail bio does
        // not.
        assertFalse(GcomUtils.isBlockedUser(user("alice", "")));
        User allowed = user("spamking", "hello");
        allowed.setAllowed(true);
        assertFalse(GcomUtils.isBlockedUser(allowed));
        assertTrue(GcomUtils.isBlockedUser(user("spamking", "hello")));
        assertTrue(GcomUtils.isBlockedUser(user("bob", "  ")));
        assertTrue(GcomUtils.isBlockedUser(user("bob", "I am Bob")));
        assertFalse(GcomUtils.isBlockedUser(user("bob", "mail bob@example.org")));
        assertTrue(GcomUtils.isBlockedUser(user("carol", "cheap pills")));
        User plain = user("carol", "hiking");
        assertFalse(GcomUtils.isBlockedUser(plain));
        // Checking a user who is not blocked leaves his own blocked flag false.
        assertFalse(plain.isBlocked());

        VariableStore.localMode = false;
        assertFalse(GcomUtils.isBlockedUser(user("spamking", "")));
    }

    @Test
    public void protocolLinesSplitIntoPrefixCommandAndParameters() {
        // The prefix is the text after the leading colon up to the first space, and a parameter
        // starting with a colon takes the rest of the line, so '#sydney=1' and 'hello there' make
        // two parameters.
        MessageProcessor user = new MessageProcessor(":bob!1_1002@* PRIVMSG #sydney=1 :hello there");
        assertFalse(user.isFromServer());
        assertEquals("bob!1_1002@*", user.prefix);
        assertEquals("PRIVMSG", user.command);
        assertEquals(2, user.getParameterCount());
        assertEquals("hello there", user.getParameter(1));
        // A line with a host prefix and a numeric command, and a PING without a prefix, count as
        // from the server; a localhost NOTICE does not, and a bare PING has no parameters.
        assertTrue(new MessageProcessor(":chat.standin.local 001 bob :Welcome").isFromServer());
        assertTrue(new MessageProcessor("PING :x").isFromServer());
        assertFalse(new MessageProcessor(":localhost NOTICE bob :hi").isFromServer());
        assertEquals(0, new MessageProcessor("PING").getParameterCount());
    }

    @Test
    public void namesConvertBetweenMemberAndChatFormsAndToFileNames() {
        // To the chat form, dots become bars and a leading digit gets a bar in front; false
        // converts back, and channel names pass unchanged.
        assertEquals("john|doe", Communicator.convertNick("john.doe", true));
        assertEquals("|9lives", Communicator.convertNick("9lives", true));
        assertEquals("9lives", Communicator.convertNick("|9lives", false));
        assertEquals("john.doe", Communicator.convertNick("john|doe", false));
        assertEquals("#sydney=1", Communicator.convertNick("#sydney=1", true));
        // A colon becomes ' -' and a slash a space, so 'a:b/c' gives 'a -b c'.
        assertEquals("a -b c", IOManager.makeLegalFileName("a:b/c"));
        // %n is replaced by the argument literally, so the $ and backslash that a regex
        // replacement would treat as special come through as typed.
        assertEquals("hugs $am\\", new UserAction("hug", "hugs %n").resolve("$am\\"));
    }
}

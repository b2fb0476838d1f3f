package com.bp.gccc;

public class UserAction {
    String name;
    String action;

    public UserAction(String name, String action) {
        this.name = name;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public String toString() {
        return name;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Every "%n" in the action becomes the given user; the result of replaceAll then becomes an
     * IRC CTCP ACTION when it begins with "/me ".
     */
    public String resolve(String user) {
        // The user string is quoted, so a "$" or "\" in it is copied as it is.
        String s = action.replaceAll("%n", java.util.regex.Matcher.quoteReplacement(user));
        // The test ignores case, so "/ME waves" becomes a CTCP action as well; substring(4) drops
        // exactly the four characters "/me ".
        if (s.toLowerCase().startsWith("/me ")) {
            // Turn "/me dances" into ^ACTION dances^ ie, an IRC CTCP
            // Action (^ is where VariableStore.actionChar is inserted)
            s = VariableStore.actionChar + "ACTION " + s.substring(4) + VariableStore.actionChar;
        }
        return s;
    }

    /**
     * Two actions are equal only when both name and action text match; the argument is cast
     * without a check, so a non-UserAction argument throws ClassCastException and a null argument
     * throws NullPointerException.
     */
    public boolean equals(Object other) {
        UserAction a = (UserAction)other;
        if (a.getName().equals(name) && a.getAction().equals(action)) {
            return true;
        }
        return false;
    }
}

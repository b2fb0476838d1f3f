package com.bp.gccc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Point;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.BeforeClass;

import com.bp.gccc.stubs.GayComStandIn;

/**
 * Test support: the stand-in gay.com in-process, gccc started through its main as a user starts
 * it, window lookups and clicks, and a plain socket client as a second chat member.
 */
public class Harness {

    /** Status of the last System.exit the program tried; exits are trapped so the tests go on. */
    static volatile Integer exitStatus;
    static GayComStandIn standIn;

    static {
        // surefire runs the tests in target/profiles: each test class starts with no profiles
        File[] old = new File(System.getProperty("user.dir")).listFiles();
        // The user.dir check keeps this from emptying any folder but a profiles folder when the
        // tests run from somewhere else.
        for (int i = 0; i < old.length && System.getProperty("user.dir").endsWith("profiles"); i++)
            com.bp.gccc.optimizer.Optimizer.deleteDir(old[i]);
        // Profiles and logs then land in the test folder, where profileFile looks for them.
        System.setProperty("user.home", System.getProperty("user.dir"));
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed: the manager is installed only so that exits can
            // be caught.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                // only the program's own System.exit is trapped, not surefire's nor a check
                // such as JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE)
                StackTraceElement[] stack = new Throwable().getStackTrace();
                // stack[0] is this method, stack[1] Runtime.exit and stack[3] whoever called
                // System.exit. An exit called from Maven's own classes must go through, or
                // surefire could not end the forked test JVM.
                if (!stack[1].getMethodName().equals("exit") || stack[3].getClassName().startsWith("org.apache.maven"))
                    return;
                exitStatus = Integer.valueOf(status);
                // Throwing stops the program's exit path where it stands; the caller sees a
                // SecurityException instead of the JVM ending.
                throw new SecurityException("exit trapped by the test");
            }
        });
    }

    /** The stand-in for the test class; a class that wants other room sizes hides this. */
    @BeforeClass
    public static void standIn() throws Exception {
        // Twenty people per room, which tests compare against in the member counts; a test class
        // needing another size declares its own standIn so this one is hidden.
        startStandIn(20);
    }

    /** Each test ends with gccc closed, as a user closes it. */
    @After
    public void closeMainWindow() throws Exception {
        if (VariableStore.gcom != null && VariableStore.gcom.isShowing())
            close(VariableStore.gcom);
    }

    static void startStandIn(int roomSize) throws Exception {
        // The server is started once per JVM and shared by every later test class.
        if (standIn == null) {
            standIn = new GayComStandIn(roomSize);
            // Port 80 serves the website logins ChatClient fetches; 7514 is the chat port it
            // opens.
            standIn.start(80, 7514);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // 150 tries of 100 ms give each wait about 15 seconds.
        for (int i = 0; i < 150; i++) {
            try {
                // A check that throws counts as not met yet, for example get(0) on a component
                // that is still being built.
                if (check.ok())
                    return;
            } catch (Exception ex) {
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the action on the event thread. The program updates some windows from its network
     * threads, so Swing may throw inside its own listeners meanwhile: that is printed, and the
     * tests check each action's effect by waiting for it.
     */
    static void edt(Runnable r) throws Exception {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            ex.getCause().printStackTrace();
        }
    }

    /** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
    static void click(final AbstractButton button) {
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    static List components(Container c, Class type) {
        List found = new ArrayList();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i]))
                found.add(children[i]);
            if (children[i] instanceof Container)
                found.addAll(components((Container) children[i], type));
        }
        // A JMenu's items live in its popup menu, not among its children, so they are searched
        // there.
        if (c instanceof javax.swing.JMenu)
            found.addAll(components(((javax.swing.JMenu) c).getPopupMenu(), type));
        return found;
    }

    static String text(Component c) {
        if (c instanceof AbstractButton)
            return ((AbstractButton) c).getText() + " " + ((AbstractButton) c).getToolTipText();
        if (c instanceof JLabel)
            return ((JLabel) c).getText();
        if (c instanceof JTextComponent)
            return ((JTextComponent) c).getText();
        return String.valueOf(c);
    }

    /** The first component of the type in the container whose text holds part. */
    static Component find(Container c, Class type, String part) throws Exception {
        List all = components(c, type);
        for (int i = 0; i < all.size(); i++)
            if (part == null || String.valueOf(text((Component) all.get(i))).indexOf(part) >= 0)
                return (Component) all.get(i);
        return null;
    }

    /** The button labelled text, or else the first whose text or tooltip holds it. */
    static AbstractButton button(Container c, String text) throws Exception {
        waitFor("button " + text, () -> find(c, AbstractButton.class, text) != null);
        List all = components(c, AbstractButton.class);
        for (int i = 0; i < all.size(); i++)
            if (text.equals(((AbstractButton) all.get(i)).getText()))
                return (AbstractButton) all.get(i);
        // No button is labelled exactly text, so the first partial match is used; e.g. a button
        // labelled "Join" wins over one whose tooltip only mentions Join.
        return (AbstractButton) find(c, AbstractButton.class, text);
    }

    /** A showing window of the type whose title holds part (null part: any). */
    static Window window(final Class type, final String part) throws Exception {
        final Window[] found = new Window[1];
        waitFor("window " + type.getSimpleName() + " " + part, () -> {
            Window[] all = Window.getWindows();
            // Windows are searched from the end of getWindows, so a later matching entry wins over
            // an earlier one.
            for (int i = all.length - 1; i >= 0; i--) {
                String title = all[i] instanceof java.awt.Frame ? ((java.awt.Frame) all[i]).getTitle()
                        : all[i] instanceof java.awt.Dialog ? ((java.awt.Dialog) all[i]).getTitle() : "";
                if (all[i].isShowing() && type.isInstance(all[i]) && (part == null || String.valueOf(title).indexOf(part) >= 0)) {
                    found[0] = all[i];
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for a message box holding the text and presses its first button. */
    static void answer(final String message) throws Exception {
        answer(message, 0);
    }

    static void answer(final String message, int buttonIndex) throws Exception {
        answer(message, buttonIndex, null);
    }

    /** Answers a message box; with input set, it is typed into the box's field first. */
    static void answer(final String message, int buttonIndex, final String input) throws Exception {
        final JOptionPane[] pane = new JOptionPane[1];
        waitFor("message " + message, () -> {
            Window[] all = Window.getWindows();
            for (int i = 0; i < all.length; i++) {
                if (!all[i].isShowing())
                    continue;
                List panes = components(all[i], JOptionPane.class);
                for (int k = 0; k < panes.size(); k++)
                    if (String.valueOf(((JOptionPane) panes.get(k)).getMessage()).indexOf(message) >= 0) {
                        pane[0] = (JOptionPane) panes.get(k);
                        return true;
                    }
            }
            return false;
        });
        // a box shown off the Swing thread resets its answer when its "shown" event comes in: let that pass first
        Thread.sleep(200);
        // An empty task on the event thread returns only after every event queued before it has
        // run, including that "shown" event.
        edt(() -> {
        });
        if (input != null)
            edt(() -> ((JTextField) components(pane[0], JTextField.class).get(0)).setText(input));
        // buttonIndex counts the box's JButtons in component order: 0 is the first.
        click((AbstractButton) components(pane[0], javax.swing.JButton.class).get(buttonIndex));
        // Waiting for the box to close keeps the next lookup from finding this box again.
        waitFor("message box closed", () -> !pane[0].isShowing());
    }

    /** Starts gccc as its main does and returns its login dialog. */
    static UserLogin launch() throws Exception {
        // a new process would start with these
        VariableStore.isAway = false;
        VariableStore.soundEnabled = false;
        VariableStore.alwaysBlockPrivates = false;
        VariableStore.isConnected = false;
        VariableStore.updateRequired = false;
        // Main runs on its own thread so the test goes on while the program waits at its login
        // dialog.
        new Thread(() -> GcomFramework.main(new String[] { "127.0.0.1" }), "gccc main").start();
        return (UserLogin) window(UserLogin.class, null);
    }

    static void typeLogin(UserLogin login, String name, String password) throws Exception {
        final List fields = components(login, JTextField.class);
        edt(() -> {
            for (int i = 0; i < fields.size(); i++)
                ((JTextField) fields.get(i)).setText(fields.get(i) instanceof JPasswordField ? password : name);
        });
        click(button(login, "Log in"));
    }

    /** Starts gccc, logs in and waits until the main window is connected to the chat. */
    static GcomFramework start(String name, String password) throws Exception {
        typeLogin(launch(), name, password);
        final GcomFramework gcom = VariableStore.gcom;
        // A non-empty channel list shows that the room list has arrived, not only the login.
        waitFor("main window connected", () -> gcom.isShowing() && connected(gcom) && VariableStore.channels.size() > 0);
        return gcom;
    }

    /** True once the chat layer has finished the login (a QUIT then goes out on close). */
    static boolean connected(GcomFramework gcom) throws Exception {
        // These are private fields read by reflection: renaming comm or connected makes this throw
        // NoSuchFieldException.
        Field comm = GcomFramework.class.getDeclaredField("comm");
        Field connected = Communicator.class.getDeclaredField("connected");
        comm.setAccessible(true);
        connected.setAccessible(true);
        return VariableStore.isConnected && comm.get(gcom) != null && connected.getBoolean(comm.get(gcom));
    }

    /** Closes the main window as the user does; the program's exit is trapped. */
    static void close(final Window window) throws Exception {
        // Cleared first, so the wait below sees this close's exit and not one left from an earlier
        // test.
        exitStatus = null;
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        // Other windows close without an exit, so nothing is waited for.
        if (window instanceof GcomFramework) {
            waitFor("exit", () -> exitStatus != null);
            // the process would end here: its windows go with it
            edt(() -> {
                // Disposing every window keeps the next test's window lookups from matching
                // windows of this run.
                Window[] all = Window.getWindows();
                for (int i = 0; i < all.length; i++)
                    all[i].dispose();
            });
        }
    }

    static JTree tree(GcomFramework gcom) throws Exception {
        return (JTree) components(gcom.getContentPane(), JTree.class).get(0);
    }

    /** The tree node under parent (null: root) whose text is name. */
    static DefaultMutableTreeNode node(JTree tree, DefaultMutableTreeNode parent, String name) {
        DefaultMutableTreeNode from = parent != null ? parent : (DefaultMutableTreeNode) tree.getModel().getRoot();
        java.util.Enumeration en = from.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
            // The search covers the whole subtree breadth first, so the shallowest node with that
            // text wins; parent itself is never returned.
            if (n != from && name.equals(String.valueOf(n.getUserObject())))
                return n;
        }
        return null;
    }

    /** The room (not a group or favourite) with the name. */
    static DefaultMutableTreeNode room(JTree tree, String name) {
        java.util.Enumeration en = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
            // Only Channel nodes count, so a group or favourite of the same name is passed over.
            if (n.getUserObject() instanceof Channel && name.equals(n.getUserObject().toString()))
                return n;
        }
        return null;
    }

    static void select(final JTree tree, final DefaultMutableTreeNode node) throws Exception {
        edt(() -> tree.setSelectionPath(new TreePath(node.getPath())));
    }

    /** Selects the room in the tree and presses Join; returns the channel window. */
    static ChannelDialog join(GcomFramework gcom, String name) throws Exception {
        JTree tree = tree(gcom);
        select(tree, room(tree, name));
        click(button(gcom, "Join"));
        // The title must hold the name followed by " - ", so a room whose name merely starts with
        // the same letters does not match.
        final ChannelDialog channel = (ChannelDialog) window(ChannelDialog.class, name + " - ");
        // the own nick ends the member list: clicks on the list wait until it is complete
        waitFor("own nick listed", () -> listed(userList(channel), VariableStore.account.getLogin()) != null);
        return channel;
    }

    /** Types the line into the window's input field and presses Enter. */
    static void say(Container window, final String line) throws Exception {
        final JTextField input = (JTextField) components(window, JTextField.class).get(0);
        // Run later so a modal dialog opened by the line does not block the test.
        SwingUtilities.invokeLater(() -> {
            input.setText(line);
            // Enter is sent as a bare KEY_PRESSED, without typed or released events.
            input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    /** The text of the window's conversation pane. */
    static CustomTextPane conversation(Container window) {
        return (CustomTextPane) components(window, CustomTextPane.class).get(0);
    }

    static void waitForText(final Container window, final String part) throws Exception {
        waitFor("'" + part + "' in " + window, () -> conversation(window).getText().indexOf(part) >= 0);
    }

    /** The style name of the text at the first place it stands in the conversation. */
    static String style(Container window, String part) {
        CustomTextPane pane = conversation(window);
        // The style is read at the first character of the first occurrence.
        int at = pane.getText().indexOf(part);
        return (String) pane.getStyledDocument().getCharacterElement(at).getAttributes().getAttribute(StyleConstants.NameAttribute);
    }

    /** Waits until the channel's member count line holds the text. */
    static void waitForStats(ChannelDialog channel, String stats) throws Exception {
        waitFor(stats, () -> text(find(channel, JLabel.class, "total:")).indexOf(stats) >= 0);
    }

    static JList userList(Container window) {
        return (JList) components(window, JList.class).get(0);
    }

    /** The user on the list, by nick, or null. */
    static User listed(JList list, String nick) {
        int row = row(list, nick);
        // The first user whose nick matches exactly.
        return row < 0 ? null : (User) list.getModel().getElementAt(row);
    }

    /** The user's row on the list, or -1. */
    private static int row(JList list, String nick) {
        for (int i = 0; i < list.getModel().getSize(); i++)
            if (((User) list.getModel().getElementAt(i)).getNick().equals(nick))
                return i;
        return -1;
    }

    /** Double-clicks the user on the list, as a user opens a private chat. */
    static void doubleClick(final JList list, String nick) throws Exception {
        User u = listed(list, nick);
        // The row is selected first and the test waits for it, so the selection already points at
        // the user when the double click comes.
        edt(() -> list.setSelectedValue(u, false));
        waitFor(nick + " selected", () -> list.getSelectedValue() == u);
        SwingUtilities.invokeLater(() -> {
            Point at = place(list, nick);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, at.x, at.y, 2, false, MouseEvent.BUTTON1));
        });
    }

    /** Where the user's row is now: taken on the event thread, as other members may still be coming in. */
    private static Point place(JList list, String nick) {
        Point at = list.indexToLocation(row(list, nick));
        // Five pixels in, so the point falls inside the row rather than on its corner.
        at.translate(5, 5);
        return at;
    }

    /** Right-clicks the component at x, y and chooses the menu item. */
    static void popup(final Component c, final int x, final int y, String item) throws Exception {
        popup(c, () -> new Point(x, y), item);
    }

    static void popup(final Component c, final java.util.function.Supplier<Point> place, String item) throws Exception {
        SwingUtilities.invokeLater(() -> {
            Point at = place.get();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, at.x, at.y, 1, true, MouseEvent.BUTTON3));
        });
        final JMenuItem[] found = new JMenuItem[1];
        waitFor("menu item " + item, () -> {
            Window[] all = Window.getWindows();
            for (int i = 0; i < all.length; i++) {
                List items = components(all[i], JMenuItem.class);
                for (int k = 0; k < items.size(); k++)
                    if (((JMenuItem) items.get(k)).isShowing() && item.equals(((JMenuItem) items.get(k)).getText()))
                        found[0] = (JMenuItem) items.get(k);
            }
            return found[0] != null;
        });
        click(found[0]);
    }

    /** Right-clicks the user on the channel's list and chooses the menu item. */
    static void userMenu(Container window, String nick, String item) throws Exception {
        final JList list = userList(window);
        popup(list, () -> place(list, nick), item);
    }

    static String profileFile(String profile, String name) {
        return System.getProperty("user.dir") + File.separator + profile + File.separator + name;
    }

    static String get(String url) throws Exception {
        // The whole response is read and decoded as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    }

    /** A second chat member: a plain socket client speaking the chat protocol. */
    static class ChatClient {
        final String name;
        private final String cookie;
        private final Socket socket;
        private final Writer out;
        final LinkedBlockingQueue lines = new LinkedBlockingQueue();

        ChatClient(String name, String bio) throws Exception {
            this.name = name;
            Properties login = new Properties();
            // The login page's body is read as a properties file; its "password" entry is what the
            // chat server takes in PASS.
            java.net.URLConnection web = new URL("http://127.0.0.1/login?name=" + name + "&password=secret").openConnection();
            login.load(web.getInputStream());
            // The session cookie is kept for web().
            cookie = web.getHeaderField("Set-Cookie");
            socket = new Socket("127.0.0.1", 7514);
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Thread t = new Thread(() -> {
                try {
                    String line;
                    while ((line = in.readLine()) != null)
                        lines.add(line);
                } catch (Exception ex) {
                }
            });
            // A daemon thread does not keep the JVM alive; reading ends quietly when the socket
            // closes.
            t.setDaemon(true);
            t.start();
            // Registration runs PASS, NICK, then USER; the 001 reply marks it complete, so the
            // constructor returns only once the member is logged in.
            send("PASS " + login.getProperty("password"));
            send("NICK " + Communicator.convertNick(name, true));
            send("USER 0 0 0 :" + bio);
            expect(" 001 ");
        }

        /** A website page fetched in this member's session. */
        String web(String path) throws Exception {
            java.net.URLConnection web = new URL("http://127.0.0.1" + path).openConnection();
            web.setRequestProperty("Cookie", cookie);
            return new String(web.getInputStream().readAllBytes(), "UTF-8");
        }

        void send(String line) throws Exception {
            // Chat protocol lines end in CR LF.
            out.write(line + "\r\n");
            out.flush();
        }

        /** The next line holding part; earlier lines are dropped. */
        String expect(String part) throws Exception {
            String line;
            // Each line gets up to 15 seconds; lines that do not match are dropped and cannot be
            // expected later.
            while ((line = (String) lines.poll(15, TimeUnit.SECONDS)) != null)
                if (line.indexOf(part) >= 0)
                    return line;
            fail(name + " did not receive " + part);
            // Never reached: fail throws.
            return null;
        }

        void quit() throws Exception {
            // QUIT goes out before the socket closes, so the server sees a proper leave.
            send("QUIT :bye!");
            socket.close();
        }
    }

    static void assertContains(String text, String part) {
        assertTrue("expected '" + part + "' in: " + text, String.valueOf(text).indexOf(part) >= 0);
    }
}

/*
 * Runs a maintenance pass over one profile folder, chosen from the subdirectories of the working
 * directory, from a small Swing window. Clicking Optimize builds a ConnectionManager for the
 * chosen folder and starts a worker thread. The thread deletes the profile's 'db' folder, runs
 * LocalDBManager's upgrade and then deletes the 'database' folder. It then optionally deletes
 * stale users and clears block flags, always attempts compaction, and optionally removes photo
 * files. The worker reads the checkboxes and combo box while it runs and reports back through
 * setStatus. The running flag keeps runs from overlapping, and the log file handler lives for one
 * run only.
 */
package com.bp.gccc.optimizer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 *
 * The Optimizer class optimizes a gccc profile's user database.
 *
 */
public class Optimizer extends JFrame implements ActionListener, StatusUpdate {

    /**
     * Holds the subdirectory names found at start-up; the selected item names the profile folder
     * for both the ConnectionManager and every path the run builds.
     */
    private JComboBox combo;
    /**
     * Each box is read on the worker thread only when its step is reached, so a change made during
     * a run can still affect later steps.
     */
    private JCheckBox cleanup, thumbs, blocks;
    private Vector directories;
    /**
     * Set by actionPerformed just before optimize starts the worker; the run opens its connections
     * through it and closes them at the end.
     */
    private ConnectionManager mgr;
    private JLabel status;
    /**
     * Points at this frame, so the worker's messages pass through the invokeLater in setStatus.
     */
    private StatusUpdate statusUpdate = this;
    private JTextArea help;
    /** Set while a run is working, so a second click does not start another one. */
    private volatile boolean running;

    public static void main(String[] args) {
        // Set before any database is opened, since Derby reads storage properties when it boots;
        // it makes the transaction log sync to disk.
        System.getProperties().put("derby.storage.fileSyncTransactionLog", "true");
        new Optimizer();
    }

    public Optimizer() {
        super("Gccc Optimizer");
        // Must come before initComponents, which builds the combo box from this vector.
        directories = findDirectories();
        initComponents();
        setVisible(true);
    }

    /**
     * Returns at once; the work runs on a new thread in a fixed order: upgrade, user cleanup,
     * block clearing, compaction, photos, then closing the databases and the log. Each step
     * catches its own exceptions, so a failed step is logged and the next one still runs.
     */
    private void optimize() {
        new Thread(new Runnable() {

            public void run() {
                Logger logger = Logger.getLogger("Optimizer");
                FileHandler fh = null;
                try {
                    // The log writes to log.txt in the working directory. The handler is removed
                    // and closed when the run ends, so the next run writes log.txt afresh.
                    fh = new FileHandler("log.txt");
                    fh.setFormatter(new SimpleFormatter());
                    logger.addHandler(fh);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    logger.log(Level.INFO, "attempting to open old database");
                    // Any exception from here on skips the rest of this block, so a failed open
                    // leaves 'db' in place and no upgrade is tried.
                    mgr.getOldConnection();
                    System.out.println("delete directory 'db'");
                    logger.log(Level.INFO, "delete 'db' directory if exists");
                    // With working directory /home/u and profile alice, this removes
                    // /home/u/alice/db and all its contents before the upgrade.
                    deleteDir(new File(System.getProperty("user.dir") + File.separator +
                            combo.getSelectedItem() + File.separator + "db"));
                    System.out.println("old files deleted - upgrade db");
                    logger.log(Level.INFO, "db files deleted - start upgrade process");
                    new LocalDBManager(mgr, statusUpdate,
                                combo.getSelectedItem().toString()).upgradeDatabase(logger);
                    // Reached only if upgradeDatabase returned without throwing.
                    deleteDir(new File(System.getProperty("user.dir") + File.separator +
                            combo.getSelectedItem() + File.separator + "database"));
                    System.out.println("database upgraded");
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Error attempting to upgrade old database", ex);
                    ex.printStackTrace();
                }
                System.out.println("optimizing gccc database");
                try {

                    if(cleanup.isSelected()) {
                        statusUpdate.setStatus("removing old users...");
                        try {
                            Connection con = mgr.getConnection();
                            Statement stmt = con.createStatement();
                            // A row is removed only when every condition holds: the 'mm' datediff
                            // from last_seen to today is at least 2, friend and allowed are not 1,
                            // comment, location, name, interests and size are null, year_born is
                            // 0, and the user has no row in tbl_chats. For example, a user last
                            // seen three months ago who filled in a name is kept.
                            int result = stmt.executeUpdate("delete from tbl_users where datediff('mm',last_seen,CURDATE())>=2 and " +
                                    "friend<>1 and allowed<>1 and comment is null and location is null and name " +
                                    "is null and interests is null and size is null and year_born = 0 and " +
                                    "user_id not in (select user_id from tbl_chats)" );
                            logger.log(Level.INFO, result + " users deleted from database");
                            stmt.close();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            logger.log(Level.INFO, "Error removing old users", ex);
                        }

                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.INFO, "Error during removing old users", ex);
                }
                try {
                    if(blocks.isSelected()) {
                        statusUpdate.setStatus("clearing blocked flags...");
                        try {
                            Connection con = mgr.getConnection();
                            Statement stmt = con.createStatement();
                            // With no where clause, both flags are reset on every row, and result
                            // counts all rows updated.
                            int result = stmt.executeUpdate("update tbl_users set blocked=0, perm_blocked=0");
                            logger.log(Level.INFO, "Blocked flag cleared on " + result + " users");
                            stmt.close();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            logger.log(Level.INFO, "Error clearing blocked flags", ex);
                        }

                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.INFO, "Error during clearing blocked flags", ex);
                }

                try {
                    // Runs whether or not any box is ticked; a false result is logged, not thrown.
                    boolean compacted = LocalDBManager.compactDatabase(mgr.getConnection());
                    if(compacted) {
                        logger.log(Level.INFO, "database compacted!");
                    } else {
                        logger.log(Level.INFO, "database NOT compacted due to an error");
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.INFO, "Error during optimize", ex);
                }

                if(thumbs.isSelected()) {
                    statusUpdate.setStatus("cleaning photos...");
                    // The photos folder sits beside db in the profile folder, for example
                    // /home/u/alice/photos.
                    optimizePhotos(new File(System.getProperty("user.dir") + File.separator +
                            combo.getSelectedItem().toString() + File.separator + "photos"), logger);
                }
                // Reached after every step, failed ones included, because each step catches its
                // own exceptions.
                mgr.closeDatabases();
                if (fh != null) {
                    logger.removeHandler(fh);
                    fh.close();
                }
                // Cleared before the final status so the button accepts a new run; volatile makes
                // this write visible to the Swing thread.
                running = false;
                statusUpdate.setStatus("Finished.");
            }

        }).start();

    }

    /**
     * Walks the tree depth-first. Names ending in .gif, in any letter case, are deleted, as are
     * names ending in thumb.jpg while the thumbnail box is ticked: Photo.GIF and a_thumb.JPG go,
     * a.jpg stays. A failure on one entry is logged and the walk moves on.
     */
    private void optimizePhotos(File dir, Logger logger) {
        File[] children = dir.listFiles();
        // missing or unreadable folder: nothing to clean
        if(children == null) {
            return;
        }
        for(int i = 0; i < children.length; i++) {
            try {
                if(children[i].isDirectory()) {
                    optimizePhotos(children[i], logger);
                } else {
                    if(children[i].getName().toLowerCase().endsWith(".gif")) {
                        children[i].delete();
                        System.out.println("delete photo: " + children[i].getAbsolutePath());
                    }
                    if(thumbs.isSelected() && children[i].getName().toLowerCase().endsWith("thumb.jpg")) {
                        children[i].delete();
                        System.out.println("delete photo: " + children[i].getAbsolutePath());
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, "Error optimizing photos " + dir.getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Deletes children before the folder, since a folder must be empty to be deleted. Returns
     * false at the first child that cannot be removed, leaving later entries in place; a path that
     * does not exist also gives false from File.delete.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
        }

    /**
     * Each subdirectory of the working directory becomes a profile choice, in listFiles order. If
     * the listing fails, the exception is printed and the names gathered so far are returned.
     */
    private Vector findDirectories() {
        Vector dirs = new Vector();
        try {
            File[] files = new File(System.getProperty("user.dir")).listFiles();
            for(int i = 0; i < files.length; i++) {
                if(files[i].isDirectory()) dirs.addElement(files[i].getName());
            }
            return dirs;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return dirs;
    }

    /**
     * Builds two GridLayout columns of four rows, labels on the left and controls on the right, so
     * each unlabeled checkbox lines up with the label that names it. Hovering over a label shows
     * its help text; leaving restores the hint.
     */
    private void initComponents() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(5,5));
        JPanel centerPanel = new JPanel(new BorderLayout(5,5));
        JPanel p = new JPanel(new GridLayout(0,1,5,5));
        p.add(new JLabel("Select profile:"));
        JLabel lbl = new JLabel("Cleanup old entries");
        lbl.addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent e) {
                help.setText("Removes users you never talked to and you haven't seen " +
                        "online for more than 2 months");          
            }

            public void mouseExited(MouseEvent e) {
                help.setText("Move mouse over labels for more information!");
            }

        });
        p.add(lbl);
        lbl = new JLabel("Remove thumbnails");
        lbl.addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent e) {
                help.setText("Removes thumbnail images stored in the 'photos' folder. " +
                        "Only larger sized main photos are kept!");
            }

            public void mouseExited(MouseEvent e) {
                help.setText("Move mouse over labels for more information!");
            }
        });
        p.add(lbl);
        lbl = new JLabel("Clear blocks");
        lbl.addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent e) {
                help.setText("Clears the blocked and permanent blocked flag from all users.");
            }

            public void mouseExited(MouseEvent e) {
                help.setText("Move mouse over labels for more information!");
            }

        });

        p.add(lbl);
        centerPanel.add(p, BorderLayout.WEST);
        p = new JPanel(new GridLayout(0,1,5,5));
        combo = new JComboBox(directories);
        p.add(combo);
        cleanup = new JCheckBox("", true);
        p.add(cleanup);
        thumbs = new JCheckBox("", true);
        p.add(thumbs);
        blocks = new JCheckBox("", true);
        p.add(blocks);

        centerPanel.add(p, BorderLayout.CENTER);
        p = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        JButton btn = new JButton("Optimize");
        btn.addActionListener(this);
        btn.setActionCommand("optimize");
        p.add(btn);
        btn = new JButton("Close");
        btn.addActionListener(this);
        btn.setActionCommand("close");
        p.add(btn);
        status = new JLabel("Select profile and click optimize");
        JPanel southPanel = new JPanel(new BorderLayout(5,5));
        southPanel.add(p, BorderLayout.CENTER);
        southPanel.add(status, BorderLayout.SOUTH);
        help = new JTextArea("Move mouse over labels for more information!");
        help.setEditable(false);
        help.setWrapStyleWord(true);
        help.setLineWrap(true);
        // A null background makes the area take its parent's background, so it looks like text and
        // not an input field.
        help.setBackground(null);
        getContentPane().add(help, BorderLayout.CENTER);
        getContentPane().add(centerPanel, BorderLayout.NORTH);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        setBounds(100, 100, 350, 280);

    }

    public void setStatus(final String message) {
        // the runs call this on their own thread: the label is changed on the Swing thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                status.setText(message);
            }
        });
    }

    /**
     * Fills up to 600 slots with one-megabyte arrays until full or an OutOfMemoryError stops it;
     * count is then the megabytes that could be held, and totalMemory is the heap size reached.
     */
    private void checkMemory() {
        int MEGABYTE = 1024*1024;
        Object[] memoryHolder = new Object[600];
        int count = 0;
        try {
        for(; count < memoryHolder.length; count++) {
            memoryHolder[count] = new byte[MEGABYTE];
        }
        } catch(OutOfMemoryError e) {}

        long highWater = Runtime.getRuntime().totalMemory();
        System.out.println("High water in bytes: " + highWater);
        System.out.println("Megabytes allocatable in megabytes: " + count);
        memoryHolder = null;
    }
    /**
     * Any command other than optimize, that is the Close button, ends the program at once.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equals("optimize")) {
            // A new ConnectionManager is created on every click. Clicking again while a run is
            // still going does nothing.
            if (running) return;
            running = true;
            mgr = new ConnectionManager(combo.getSelectedItem().toString());
            optimize();
        } else {
            System.exit(0);
        }
    }
}

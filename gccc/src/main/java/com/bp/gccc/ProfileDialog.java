/*
 * Shows a window with a user's profile pictures, headings and captions. From it the viewer can
 * page through the pictures, open a chat, open the full profile in a browser, or click a private
 * picture to request access. A profile already stored on the user is shown at once. Otherwise an
 * empty UserProfile is attached to the user and a loading label is shown, while a background
 * thread fetches the profile as properties text, fills the UserProfile and calls setLoaded to
 * rebuild the content. The window position is read from and saved under the key "windowProfile".
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ProfileDialog extends JFrame implements ActionListener
{
    private User user;
    private JLabel imageCaption;
    private ImageLabel imageLabel;
    private Properties prop;
    private UserProfile profile;
    private GcomFramework gcom;
    private ArrayList images, captions;
    private ComInterface comm;
    private int imageIndex = 0;

    public ProfileDialog(User user, final GcomFramework gcom, final ComInterface comm)
    {
        // VariableStore.account must already be set, because the title includes its login.
        super("*" + user.getNick() + "* - " + VariableStore.account.getLogin());

        setIconImage(new ImageIcon(this.getClass().getResource("/icons/icon_profile.gif")).getImage());

        this.user = user;
        this.gcom = gcom;
        this.comm = comm;

        if (user.getProfile() != null)
        {
            System.out.println("profile.ImageName(): " + user.getProfile().getImageName() + " userImage: " + user.getImage());
        }

        // A profile stored on the user by an earlier window is reused without a new request, and
        // setLoaded(true) builds the full view right away.
        if (user.getProfile() != null)
        {
            profile = user.getProfile();
            setLoaded(true);
        } else
        {
            // The new profile is attached to the user before loading starts and carries the user's
            // image name. The constructor returns while loadProfile runs on its own thread.
            profile = new UserProfile();
            profile.setImageName(user.getImage());
            user.setProfile(profile);
            initComponents();
            new Thread(new Runnable()
                {
                    public void run()
                    {
                        loadProfile();
                    }
                }).start();
        }

        // Only the saved position is applied here; the size comes from pack() in initComponents or
        // setLoaded.
        Rectangle rect = GcomUtils.requestBounds("windowProfile");
        this.setLocation(rect.x, rect.y);

        addWindowListener(new WindowAdapter()
            {
                public void windowClosing(final WindowEvent e)
                {
                    // Closing through the window frame and through the close button both save the
                    // bounds under the same key.
                    GcomUtils.storeBounds("windowProfile", getBounds());
                    dispose();
                }
            });

        setVisible(true);
    }

    /**
     * loads the profile for this user and stores it in the user object
     */
    private void loadProfile()
    {
        try
        {
            final String profilePage = VariableStore.httpCom.getProfile(user.getNick());
            // The response is parsed as java.util.Properties text. getBytes uses the platform
            // default charset.
            final InputStream inputstream = new ByteArrayInputStream(profilePage.getBytes());

            prop = new Properties();
            prop.load(inputstream);
            inputstream.close();
            int imageCount = 0;
            try
            {
                // If pictures.count is missing or not a number, the count stays 0 and no pictures
                // are added.
                imageCount = Integer.parseInt(prop.get("pictures.count").toString());
            } catch (final Exception e)
            {}
            // Both start at 100 and grow to the largest width and height of any public picture.
            // Example: public pictures of 80x120 and 150x90 give 150x120, which becomes the image
            // label's preferred size.
            int maxHeight = 100, maxWidth = 100;

            /**
             * picture URLs missing: take them from the full profile page
             */
            if (imageCount > 1 && prop.getProperty("pictures.1.url").trim().length() == 0)
            {
                // The page address is profileURLPrefix followed by the user's string form.
                final String profile = VariableStore.httpCom.getPage(VariableStore.profileURLPrefix + user);
                int index = 0;

                // Picture 0 keeps its URL. For each later picture, the text after the marker
                // "pic=i" is searched for "/images", and everything up to the next double quote
                // becomes that picture's URL. A failure is printed, and the loop goes on with the
                // next picture.
                for (int i = 1; i < imageCount; i++)
                {
                    try
                    {
                        index = profile.indexOf("pic=" + i);
                        if (index < 0)
                            continue; // no marker: the picture keeps its empty URL
                        index = profile.indexOf("/images", index);
                        prop.setProperty("pictures." + i + ".url", profile.substring(index, profile.indexOf("\"", index)));
                    } catch (final Exception ex)
                    {ex.printStackTrace();}
                }
            }

            for (int i = 0; i < imageCount; i++)
            {
                // A picture with an empty URL gets the members-only image. A private picture
                // (public_fl equal to "0") gets a placeholder and does not count toward the size.
                if (prop.getProperty("pictures." + i + ".url").trim().length() > 0)
                {
                    Image icon;

                    if (prop.getProperty("pictures." + i + ".public_fl").equals("0"))
                    {
                        icon = ImageIO.read(getClass().getResource("/privatepic.gif"));
                    } else
                    {
                        icon = GcomUtils.retrievePicture(user, "http://" + VariableStore.hostName + prop.get("pictures." + i + ".url"));
                        // Width and height are read only for public pictures. A missing or
                        // non-numeric value throws here, and the outer catch ends the whole load
                        // with setLoaded(false).
                        int value = Integer.parseInt(prop.getProperty("pictures." + i + ".width"));

                        if (value > maxWidth)
                        {
                            maxWidth = value;
                        }

                        value = Integer.parseInt(prop.getProperty("pictures." + i + ".height"));
                        if (value > maxHeight)
                        {
                            maxHeight = value;
                        }
                    }
                    profile.addImage(icon);
                } else
                {
                    profile.addImage(ImageIO.read(getClass().getResource("/membersonly.gif")));
                }
                // Each index adds exactly one entry to the image, private and caption lists. This
                // keeps the three lists aligned by index, which actionPerformed and requestUnlock
                // rely on.
                profile.addPrivate(prop.getProperty("pictures." + i + ".public_fl").equals("0"));
                profile.addCaption(prop.getProperty("pictures." + i + ".caption"));
            }

            profile.setMaxImageSize(new Dimension(maxWidth, maxHeight));
            profile.setProfHead((String) prop.get("profhead"));
            profile.setHeading((String) prop.get("headline"));
            // Private pictures count as unlocked only when this property is exactly "1".
            profile.setPrivateUnlocked(prop.getProperty("their-private-pics-unlocked") != null && prop.getProperty("their-private-pics-unlocked").equals("1"));
            setLoaded(true);

        } catch (final Exception ex)
        {
            ex.printStackTrace();
            setLoaded(false);
        }
    }

    /**
     * builds the UI for the loaded state<br>
     * displays the selected profile as set in the userprofile object
     * 
     * @param success
     *            flag whether the profile loaded for this user
     */
    private void setLoaded(final boolean success)
    {
        profile.setFrame(this);

        if (success)
        {
            images = profile.getImages();
            captions = profile.getCaptions();

            // Drops the loading label, or any earlier content, before the full view is built.
            getContentPane().removeAll();
            getContentPane().setLayout(new BorderLayout(5, 5));

            JPanel topPanel = new JPanel(new GridLayout(2, 1));
            JLabel lbl = new JLabel(profile.getProfHead());
            lbl.setFont(new Font("SansSerif", Font.PLAIN, 12));
            lbl.setHorizontalAlignment(SwingConstants.CENTER);
            topPanel.add(lbl);
            lbl = new JLabel(profile.getHeading());
            lbl.setFont(new Font("SansSerif", Font.PLAIN, 12));
            lbl.setHorizontalAlignment(SwingConstants.CENTER);
            topPanel.add(lbl);
            getContentPane().add(topPanel, BorderLayout.NORTH);

            imageLabel = new ImageLabel();
            imageLabel.setPreferredSize(profile.getMaxImageSize());
            imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            imageLabel.setVerticalAlignment(SwingConstants.CENTER);
            imageLabel.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(final MouseEvent e)
                    {
                        requestUnlock();
                    }
                });

            // With no pictures the label shows text and no number buttons are created, so the
            // image and caption lists are never indexed.
            if (images.size() > 0)
            {
                imageLabel.setImage((Image) images.get(0));
            } else
            {
                imageLabel.setText("no picture");
            }
            JPanel centerPanel = new JPanel(new BorderLayout());
            centerPanel.add(imageLabel, BorderLayout.CENTER);

            if (captions.size() > 0)
            {
                imageCaption = new JLabel((String) captions.get(0));
            } else
            {
                imageCaption = new JLabel("n/a");
            }
            imageCaption.setHorizontalAlignment(SwingConstants.CENTER);
            centerPanel.add(imageCaption, BorderLayout.SOUTH);

            getContentPane().add(centerPanel, BorderLayout.CENTER);

            JPanel btmPanel = new JPanel(new BorderLayout());

            JPanel btnPanel = new JPanel(new GridLayout(1, 0));
            for (int i = 0; i < images.size(); i++)
            {
                JButton btn = new JButton(Integer.toString(i + 1));
                // Button i+1 carries action command i. In actionPerformed, any command other than
                // profile, close or chat is parsed back into this index.
                btn.setActionCommand(Integer.toString(i));
                btn.addActionListener(this);
                btnPanel.add(btn);
            }

            JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
            JButton btn = new JButton("close");
            btn.setActionCommand("close");
            btn.addActionListener(this);
            flowPanel.add(btn);
            btn = new JButton("CHAT");
            btn.setActionCommand("chat");
            btn.addActionListener(this);
            flowPanel.add(btn);
            btn = new JButton("full profile");
            btn.setActionCommand("profile");
            btn.addActionListener(this);
            flowPanel.add(btn);
            btmPanel.add(flowPanel, BorderLayout.SOUTH);
            btmPanel.add(btnPanel, BorderLayout.WEST);

            getContentPane().add(btmPanel, BorderLayout.SOUTH);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
        } else
        {
            // Removing the profile from the user means the next window opened for this user loads
            // it again.
            user.setProfile(null);

            getContentPane().removeAll();
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(new JLabel("FAILED loading profile for " + user + "!"), BorderLayout.CENTER);
            pack();
        }
    }

    /**
     * sends a request for the private part of the selected profile image<br>
     * does nothing if this image is public or already unlocked
     */
    final void requestUnlock()
    {
        // Only the picture last chosen with a number button is checked; index 0 is used until one
        // is pressed. A profile with no pictures has nothing to unlock.
        if (!profile.isPrivateUnlocked() && imageIndex < profile.getPrivates().size() && ((Boolean) profile.getPrivates().get(imageIndex)).booleanValue())
        {
            // The request goes out as a private message framed by VariableStore.actionChar and
            // includes the current bio line. The dialog that follows only confirms that it was
            // sent.
            comm.sendPrivateMessage(user.getNick(), VariableStore.actionChar + "PRIVATESREQPERM :8:#" + VariableStore.bioLine + VariableStore.actionChar);
            JOptionPane.showMessageDialog(this, "Private picture request sent");
        }
    }

    private void initComponents()
    {
        getContentPane().setLayout(new BorderLayout(5, 5));
        // This placeholder stays up while loadProfile runs, until setLoaded replaces it.
        getContentPane().add(new JLabel("loading profile for " + user + "..."), BorderLayout.CENTER);
        pack();
    }

    /**
     * implementation of the action listener method
     * 
     * @param e
     *            event object containing the action command information
     */
    public void actionPerformed(final ActionEvent e)
    {
        if (e.getActionCommand().equals("profile"))
        {
            // Opens the same page address that loadProfile reads when picture URLs are missing.
            GcomUtils.openInBrowser(VariableStore.profileURLPrefix + user);
        } else if (e.getActionCommand().equals("close"))
        {
            GcomUtils.storeBounds("windowProfile", getBounds());
            dispose();
        } else if (e.getActionCommand().equals("chat"))
        {
            // Asks the framework for a private chat with this user.
            gcom.getPrivateChat(user, true);
        } else
        {
            // The index is stored so that a later click on the picture makes requestUnlock check
            // this picture's private flag. Example: button "2" has command "1" and shows the
            // second picture and its caption.
            imageIndex = Integer.parseInt(e.getActionCommand());
            imageLabel.setImage((Image) images.get(imageIndex));
            imageCaption.setText((String) captions.get(imageIndex));
        }
    }
}

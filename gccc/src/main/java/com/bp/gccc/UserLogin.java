/*
 * Runs a modal login dialog that gathers a member name and password and decides whether the
 * program may continue. In public-release mode it prefills both fields from the stored login
 * properties, with the password decrypted, and accepts any non-blank input as local-only.
 * Otherwise it checks the password against the user from DBManager, unless the name starts with
 * ':', which also means local-only. Before checking, it looks for an older settings folder named
 * after the typed name; if one exists it starts the Optimizer and hides the dialog without
 * authenticating. Closing the window exits the JVM. After the dialog hides, callers read
 * isAuthenticated, localOnly, getUser and the name, password and profile accessors.
 */
package com.bp.gccc;

import com.bp.gccc.optimizer.Optimizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

public class UserLogin extends JDialog implements ActionListener {
  /**
   * Set to true only after verifyPassword succeeds.
   */
  private boolean authenticated=false;
  private JTextField userNameField;
  private JPasswordField passwordField;
  /**
   * Filled only by the database path; it stays null for local-only logins.
   */
  VACUser user;
  private boolean localOnly=false;
  /**
   * Gives the anonymous listeners a reference to the dialog itself.
   */
  private JDialog thisDialog=this;
  
  public UserLogin(Frame owner) {
    // The final true makes the dialog modal, so the caller's setVisible(true) blocks until the
    // dialog is hidden.
    super(owner,VariableStore.isPublicRelease?"gay.com login details":"user authentication",true);
    initComponents();
    if (VariableStore.isPublicRelease) {
      Properties prop=IOManager.loadLogin();
      if (prop.containsKey("username"))
        userNameField.setText(prop.getProperty("username"));
      if (prop.containsKey("password"))
        passwordField.setText(StringEncrypter.decrypt(prop.getProperty("password")));
    }
    // Once a second, while visible, the dialog is brought to the front; the timer is never
    // stopped.
    new Timer(1000,new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (thisDialog.isVisible())
          thisDialog.toFront();
      }
    }).start();       
  }
  
  /**
   * Public release returns the text before the first '/' when '/' appears after position 0, e.g.
   * "bob/home" gives "bob". Otherwise the first character is dropped, e.g. ":bob" gives "bob",
   * which needs a non-empty name.
   */
  public String getUserName() {
    String name=userNameField.getText().trim();
    if (VariableStore.isPublicRelease) {
      if (name.indexOf("/")>0)
        return name.substring(0,name.indexOf("/"));
      else            
        return name;
    } else {    
      return name.substring(1);
    }
  }
  
  public String getPassword() {
    return new String(passwordField.getPassword());
  }

  /**
   * Returns the text after the first '/', e.g. "bob/home" gives "home". Without such a '/', it
   * returns the whole name in public release and "outreach" otherwise.
   */
  public String getProfileLocation() {
    String name=userNameField.getText().trim();
    if (name.length()>0 && name.indexOf("/")>0) {
      return name.substring(name.indexOf("/")+1);
    } else {
      if (VariableStore.isPublicRelease)
        return name;      
      else
        return "outreach";
    }
  }

  private void initComponents() {
    getContentPane().setLayout(new BorderLayout());
    // The window listener below turns closing the dialog into System.exit(0).
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {        
        System.exit(0);
      }      
    });
    JLabel lbl=new JLabel(new ImageIcon(this.getClass().getResource("/icons/splash.jpg")));
    getContentPane().add(lbl,BorderLayout.NORTH);    
    userNameField=new JTextField();
    passwordField=new JPasswordField();    
    userNameField.setBorder(new LineBorder(Color.gray));
    passwordField.setBorder(new LineBorder(Color.gray));    
    userNameField.setBounds(143,10,100,20);
    passwordField.setBounds(143,35,100,20);    
    // A null layout places every component at the absolute bounds set on it.
    JPanel panel=new JPanel(null);
    lbl=new JLabel("Member name");
    lbl.setFont(new Font("SansSerif",Font.PLAIN,12));
    lbl.setForeground(Color.white);
    lbl.setBounds(250,10,100,20);
    panel.add(lbl);
    lbl=new JLabel("Password");
    lbl.setFont(new Font("SansSerif",Font.PLAIN,12));
    lbl.setForeground(Color.white);
    lbl.setBounds(250,35,100,20);
    panel.add(lbl);
    JButton btn=new JButton("Log in");
    btn.addActionListener(this);
    btn.setActionCommand("login");
    btn.setBounds(193,60,50,20);
    btn.setBackground(Color.red);
    btn.setBorder(new LineBorder(Color.white));
    btn.setForeground(Color.white);
    btn.setFont(new Font("SansSerif",Font.PLAIN,10));        
    btn.setFocusPainted(false);
    // Pressing Enter in either field triggers the login action.
    getRootPane().setDefaultButton(btn);
    panel.add(btn);
    panel.add(userNameField);    
    panel.add(passwordField);
    btn=new JButton("About");
    // Not focusable, so the focus stays in the input fields.
    btn.setFocusable(false);    
    btn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new AboutDialog(thisDialog).setVisible(true);
      }      
    });
    btn.setBounds(3,60,50,20);
    btn.setBackground(Color.red);
    btn.setBorder(new LineBorder(Color.white));
    btn.setForeground(Color.white);
    btn.setFont(new Font("SansSerif",Font.PLAIN,10));        
    btn.setFocusPainted(false);
    panel.add(btn);
    panel.setBackground(new Color(13,5,42));    
    getContentPane().add(panel,BorderLayout.CENTER);    
    setBounds(100,100,400,310);   
  }
     
  private boolean verifyPassword() {
    //a leading ':' in the user name (or a public release) skips the database check and runs local only
    String userName=userNameField.getText();
    String password=new String(passwordField.getPassword());
    // Name and password are used untrimmed, and the password must equal the stored one exactly; an
    // unknown user fails.
    if (userName.charAt(0)!=':' && !VariableStore.isPublicRelease) {
      user=DBManager.getUser(userName);
      if (user!=null && user.getPassword().equals(password))
        return true;
      else
        return false;
    } else {
      // Local-only logins leave user null; callers should check localOnly() before getUser().
      localOnly=true;
      return true;
    }  
  }
  
  public boolean localOnly() {
    return localOnly;
  }

  public VACUser getUser() {
    return user;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  private void updateCheck() {
    try {
      // The folder path is user.dir, then the name exactly as typed, then "database".
      File file=new File(System.getProperty("user.dir")+File.separator
                      +userNameField.getText()+File.separator
                      +"database");
      if (file.exists()) {
        JOptionPane.showMessageDialog(this,
                                      "gccc detected settings from an older version.\n"
                                      +"In order to keep your settings (including user information, logs and photos)\n"
                                      +"you need to update your database.\n"
                                      +"The 'Optimizer' will now start and perform this update!\n\n"
                                      +"To discard existing settings please delete the folder "
                                      +System.getProperty("user.dir")+File.separator
                                      +userNameField.getText()
                                      +" manually.\ngccc will need to be restarted!",
                                      "gccc settings need upgrading",JOptionPane.ERROR_MESSAGE);
        // Sets the shared flag that makes actionPerformed hide the dialog unauthenticated.
        VariableStore.updateRequired=true;                                      
        new Optimizer();
      }
    } catch (Exception ex) {
    }
  }
  
  public void actionPerformed(ActionEvent e) {
    // Only the "login" command is handled here; any other command exits.
    if (e.getActionCommand().equalsIgnoreCase("login")) {
      // Both trimmed fields must be non-empty before any file or database check runs.
      if (new String(passwordField.getPassword()).trim().length()==0 || userNameField.getText().trim().length()==0) {
        JOptionPane.showMessageDialog(this,"login name or password cannot be blank","input error",JOptionPane.ERROR_MESSAGE);      
      } else {
        updateCheck();
        // The update check runs first, so with old settings present the password is never verified
        // and authenticated stays false.
        if (VariableStore.updateRequired) {
          setVisible(false);          
        } else {
          if (verifyPassword()) {
            authenticated=true;
            setVisible(false);
          } else {
            // On failure the dialog stays open for another try.
            JOptionPane.showMessageDialog(this,"invalid login name or password","authentication error",JOptionPane.ERROR_MESSAGE);
          }
        }  
      }      
    } else  
      System.exit(0);
  }
}

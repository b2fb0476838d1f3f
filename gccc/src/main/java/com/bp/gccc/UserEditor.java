/*
 * Builds a window that shows one User's profile and contact details for editing and writes the
 * edited values back into that User. The constructor fills the form from the user, restores the
 * window bounds stored under "userEditor" and shows the window. Save checks that the age is an
 * integer, copies every field into the user between setUpdate(false) and setUpdate(true), then
 * calls store(). After a successful save or a cancel, the optional listener is called, the bounds
 * are stored and the window is disposed. Closing from the title bar stores the bounds and disposes
 * without calling the listener.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class UserEditor extends JFrame implements ActionListener {
  private User user;
  private JTextField name, location, ethnicity, height, weight, size, occupation;
  private JTextField phone, email, icq, msn, aol, yahoo;
  private JTextField age;
  private JTextArea interests, comment;
  private JComboBox role;
  /**
   * Null when the editor is built with the two-argument constructor, so every use checks for null
   * first.
   */
  private UserChangedListener changedListener=null;
  
  public UserEditor(User user, GcomFramework gcom) {
    // Same as the full constructor, with no listener to notify.
    this(user,gcom,null);
  }

  public UserEditor(User user, GcomFramework gcom, UserChangedListener changedListener) {
    super("Edit " + user.getNick());
    setIconImage(new ImageIcon(this.getClass().getResource("/icons/edituser.gif")).getImage());
    this.user=user;
    this.changedListener=changedListener;
    // Must run after this.user is set, because initComponents reads every initial value from the
    // user.
    initComponents();    
    // The bounds key "userEditor" is the same one used when storing, so every editor reopens at
    // the last size and position.
    setBounds(GcomUtils.requestBounds("userEditor"));        
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        GcomUtils.storeBounds("userEditor",getBounds());
        dispose();
      }
    });    
    // The constructor shows the window itself, so callers only need to construct it.
    setVisible(true);
	}

  private void initComponents() {
    // Closing is handled by the window listener instead, so the bounds get stored before
    // dispose().
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);    
    getContentPane().setLayout(new BorderLayout());
		// Two equal columns: personal details and interests on the left, contact details and
		// comment on the right.
		JPanel mainPanel=new JPanel(new GridLayout(1,2,5,5));
		JPanel leftPanel=new JPanel(new BorderLayout(5,5));
		JPanel rightPanel=new JPanel(new BorderLayout(5,5));
		// Labels and fields sit in matching single-column grids, so the nth label lines up with
		// the nth field only while both are added in the same order.
		JPanel labelPanel=new JPanel(new GridLayout(0,1,2,2));
		JPanel fieldPanel=new JPanel(new GridLayout(0,1,2,2));
		labelPanel.add(new JLabel("Name"));
		labelPanel.add(new JLabel("Location"));
		labelPanel.add(new JLabel("Ethnicity"));
		labelPanel.add(new JLabel("Age"));		
		labelPanel.add(new JLabel("Height"));		
		labelPanel.add(new JLabel("Weight"));		
		labelPanel.add(new JLabel("Size"));		
		labelPanel.add(new JLabel("Role"));		
		labelPanel.add(new JLabel("Occupation"));		
		leftPanel.add(labelPanel,BorderLayout.WEST);
		// Null values from the user are shown as empty text.
		name=new JTextField(user.getName()==null?"":user.getName());
		location=new JTextField(user.getLocation()==null?"":user.getLocation());
		ethnicity=new JTextField(user.getEthnicity()==null?"":user.getEthnicity());
    // Age is shown only when getAge() is positive; zero or a negative value leaves the field
    // blank.
    age=new JTextField(user.getAge()>0?Integer.toString(user.getAge()):"");
		height=new JTextField(user.getHeight()==null?"":user.getHeight());
		weight=new JTextField(user.getWeight()==null?"":user.getWeight());
		size=new JTextField(user.getSize()==null?"":user.getSize());
		occupation=new JTextField(user.getOccupation()==null?"":user.getOccupation());
		role=new JComboBox(LocalDBManager.roles);
    // The stored role number is used directly as the combo index, so it must lie within
    // LocalDBManager.roles; saving writes the selected index back.
    role.setSelectedIndex(user.getRole());
		fieldPanel.add(name);
		fieldPanel.add(location);
		fieldPanel.add(ethnicity);		
		fieldPanel.add(age);		
		fieldPanel.add(height);
		fieldPanel.add(weight);
		fieldPanel.add(size);		
		fieldPanel.add(role);		
		fieldPanel.add(occupation);
		leftPanel.add(fieldPanel,BorderLayout.CENTER);
		// The panel variables are reused for the right column; the left panels are already
		// attached to leftPanel.
		labelPanel=new JPanel(new GridLayout(0,1,2,2));
		fieldPanel=new JPanel(new GridLayout(0,1,2,2));
		labelPanel.add(new JLabel("Phone"));
		labelPanel.add(new JLabel("Email"));
		// Label order MSN then ICQ matches the field order added below.
		labelPanel.add(new JLabel("MSN"));
		labelPanel.add(new JLabel("ICQ"));		
		labelPanel.add(new JLabel("AOL"));		
		labelPanel.add(new JLabel("Yahoo"));		
		rightPanel.add(labelPanel,BorderLayout.WEST);
		phone=new JTextField(user.getPhone()==null?"":user.getPhone());
		email=new JTextField(user.getEmail()==null?"":user.getEmail());
		msn=new JTextField(user.getMsn()==null?"":user.getMsn());
		icq=new JTextField(user.getIcq()==null?"":user.getIcq());
		aol=new JTextField(user.getAol()==null?"":user.getAol());
		yahoo=new JTextField(user.getYahoo()==null?"":user.getYahoo());		
		fieldPanel.add(phone);
		fieldPanel.add(email);
		fieldPanel.add(msn);		
		fieldPanel.add(icq);		
		fieldPanel.add(aol);
		fieldPanel.add(yahoo);		
		rightPanel.add(fieldPanel,BorderLayout.CENTER);
		interests=new JTextArea(user.getInterests()==null?"":user.getInterests());
	  comment=new JTextArea(user.getComment()==null?"":user.getComment());
    // Both text areas wrap at word boundaries, so they scroll only vertically.
    interests.setWrapStyleWord(true);
    interests.setLineWrap(true);
    comment.setWrapStyleWord(true);
    comment.setLineWrap(true);    		
		// Each column stacks its form at NORTH and gives the remaining height to its scrollable
		// text area.
		JPanel lpanel=new JPanel(new BorderLayout());
		lpanel.add(leftPanel,BorderLayout.NORTH);
		JScrollPane scroll=new JScrollPane(interests);
		scroll.setBorder(new TitledBorder("Interests"));
		lpanel.add(scroll,BorderLayout.CENTER);
		JPanel rpanel=new JPanel(new BorderLayout());
		rpanel.add(rightPanel,BorderLayout.NORTH);
		scroll=new JScrollPane(comment);
		scroll.setBorder(new TitledBorder("Comment"));
		rpanel.add(scroll,BorderLayout.CENTER);
		mainPanel.add(lpanel);		
		mainPanel.add(rpanel);
    getContentPane().add(mainPanel,BorderLayout.CENTER);
    JPanel southPanel=new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));
    JButton btn=new JButton("Save");
    // The action command picks the branch in actionPerformed; any command other than "save" is
    // handled as cancel.
    btn.setActionCommand("save");
    btn.addActionListener(this);
    southPanel.add(btn);
    btn=new JButton("Cancel");
    btn.setActionCommand("cancel");
    btn.addActionListener(this);
    southPanel.add(btn);
    getContentPane().add(southPanel,BorderLayout.SOUTH);
  }

  /**
   * Blank or whitespace-only text counts as valid, so an empty age passes; otherwise the trimmed
   * text must parse as an int, e.g. " 42 " passes while "4.2" or "99999999999" fail.
   */
  private boolean isNumber(JTextField tf) {
    boolean success=true;
    if (tf.getText().trim().length()>0) {
      try {
        Integer.parseInt(tf.getText().trim()); 
      } catch (Exception ex) {
        success=false;
      }  
    }
    return success;
  }

  /**
   * Returns false after showing a message when the age is invalid, or when user.store() returns
   * false; the caller then leaves the window open.
   */
  private boolean saveDetails() {
    boolean success=true;
    if (!isNumber(age)) {
      JOptionPane.showMessageDialog(this,"Age must be a valid integer number.");		
      success=false;
    }
    if (success) {
      // All setters run while the update flag is false, and it is set back to true before store().
      user.setUpdate(false);
      user.setName(name.getText());
      user.setLocation(location.getText());
      user.setEthnicity(ethnicity.getText());
      // A blank age leaves the stored birth year unchanged.
      if (age.getText().trim().length()>0) {
        // The birth year is the current calendar year minus the age, e.g. age 30 in year Y stores
        // Y-30.
        user.setYearBorn(Calendar.getInstance().get(Calendar.YEAR)-Integer.parseInt(age.getText().trim()));
      }
      user.setHeight(height.getText());
      user.setWeight(weight.getText());
      user.setSize(size.getText());
      // The combo's selected index is stored as the role number.
      user.setRole(role.getSelectedIndex());
      user.setOccupation(occupation.getText());
      user.setPhone(phone.getText());
      user.setEmail(email.getText());
      user.setMsn(msn.getText());
      user.setIcq(icq.getText());
      user.setYahoo(yahoo.getText());
      user.setAol(aol.getText());
      user.setInterests(interests.getText());
      user.setComment(comment.getText());		
      user.setUpdate(true);      
      // The result of store() decides whether the editor closes.
      success=user.store();
    }
    return success;
  }  	

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("save")) {
      if (saveDetails()) {
        // The listener receives null rather than the edited user.
        if (changedListener!=null)
          changedListener.userChanged(null);
      
        GcomUtils.storeBounds("userEditor",getBounds());
        dispose();
      }
    } else {
      // Cancel also notifies the listener, even though nothing was saved.
      if (changedListener!=null)
        changedListener.userChanged(null);
      
      GcomUtils.storeBounds("userEditor",getBounds());
      dispose();
    }
  }

}

/*
 * Holds one chat user's profile and flags, and keeps them in step with the tbl_users table through
 * the connection that DBObject supplies. Most setters trim their input, turn blank input into null
 * and compare it with the current value. When the value changes and doUpdate is true, they write
 * that one column at once. restore turns doUpdate off while it loads a row, so those setters do
 * not write the loaded values back. store rewrites a whole row and create inserts one. Field
 * changes reach UserChangedListeners and an optional JList, online changes reach
 * PresenceListeners, and setImage fetches the icon on a background thread.
 */
package com.bp.gccc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JList;

/**
 * Instances sort online users before offline ones, then by nick ignoring case; equals compares
 * nicks, so both need a non-null nick.
 */
public class User extends DBObject implements Serializable,Comparable {
	/**
	 * bio is the HTML shown to users, rawBio is the text as it was given and stored, and
	 * tidyRawBio is rawBio with the marker characters handled by setBio.
	 */
	private String nick,image,bio,rawBio,tidyRawBio;
	/**
	 * toString appends this number in parentheses only when it is above 1.
	 */
	private int channelNumber;
	/**
	 * isOnline starts true here, but both constructors set it to false.
	 */
	private boolean isGccc=false,isOnline=true;
	private String comment;
	/**
	 * Plain lists of listeners, filled only through the add methods, which skip a listener that is
	 * already registered.
	 */
	private ArrayList listeners=new ArrayList(),presenceListeners=new ArrayList();
	private BufferedImage icon=null;
	private UserProfile profile=null;
	private JList repaintComponent;
	private Channel channel=null;
	/**
	 * When false, setters change only the fields in memory; restore holds it false while it loads
	 * a row.
	 */
	private boolean doUpdate=true;
	private boolean reported=false,allowed=false,denied=false,contributor=false,blockedMessageSent=false;
	/**
	 * Shared by the getFormatted methods: day/month/year, then the time on a 24-hour clock.
	 */
	private static SimpleDateFormat df=new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * -1 means no row is known: store refuses to run, and restore falls back to gcom_id or nick.
	 */
	private int user_id=-1;
	private String gcom_id=null,name,location,ethnicity,occupation,height,weight;
	private int year_born,role;
	private String size,interests,phone,email,icq,msn,aol,yahoo;
	private Date last_seen,date_created;
	/**
	 * isBeingUpdated is read only by isReported in this class, where it counts as reported.
	 */
	private boolean blocked=false,friend=false,valid=false,permanentBlocked=false,isBeingUpdated=false;

	/**
	 * -1 until setExternalID assigns a value.
	 */
	private int externalID=-1;
	/**
	 * Returned as it is by getBlockedMessages, so callers share this Vector.
	 */
	private Vector blockedMessages=new Vector();

	/**
	 * Builds a user known only by row id; call restore to load the rest of the row.
	 */
	public User(int user_id) {
		this.user_id=user_id;
		this.nick=null;
		this.isOnline=false;
	}

	/**
	 * value is a gcom_id when isNick is false and a nick otherwise; user_id stays -1, so restore
	 * looks the row up by whichever key was set.
	 */
	public User(String value,boolean isNick) {
		if (!isNick) {
			this.gcom_id=value.trim();

			while (this.gcom_id.charAt(0)=='0') this.gcom_id=this.gcom_id.substring(1);
			this.nick=null;
		}
		else {
			this.nick=value.trim();
			this.gcom_id=null;
		}

		this.user_id=-1;
		this.isOnline=false;
	}

	public void addBlockedMessage(String msg) {
		this.blockedMessages.addElement(msg);
	}

	public Vector getBlockedMessages() {
		return this.blockedMessages;
	}

	/**
	 * Returns the text after the first underscore, but only when that underscore is not the first
	 * character: "7_42" gives "42", while "_42" and "742" give "".
	 */
	public String getMemberID() {
		if (this.gcom_id!=null&&this.gcom_id.indexOf("_")>0) return this.gcom_id.substring(this.gcom_id.indexOf("_")+1);
		else return "";
	}

	public boolean isBlockedMessageSent() {
		return this.blockedMessageSent;
	}

	public void setBlockedMessageSent(boolean isBlockedMessageSet) {
		this.blockedMessageSent=isBlockedMessageSet;
	}

	public void addChangedListener(UserChangedListener listener) {
		if (!this.listeners.contains(listener)) this.listeners.add(listener);
	}

	public void removeChangedListener(UserChangedListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Repaints the attached JList first, then calls each listener in the order it was added.
	 */
	private void fireUserChanged() {
		if (this.repaintComponent!=null) this.repaintComponent.repaint();

		for (int i=0;i<this.listeners.size();i++) ((UserChangedListener)this.listeners.get(i)).userChanged(this);
	}

	public void addPresenceListener(PresenceListener listener) {
		if (!this.presenceListeners.contains(listener)) this.presenceListeners.add(listener);
	}

	public void removePresenceListener(PresenceListener listener) {
		this.presenceListeners.remove(listener);
	}

	/**
	 * Passes the current isOnline value, so listeners see the state that setOnline has just set.
	 */
	private void firePresenceChanged() {
		for (int i=0;i<this.presenceListeners.size();i++) ((PresenceListener)this.presenceListeners.get(i)).userOnline(this,this.isOnline);
	}

	public void setRepaintComponent(JList repaintComponent) {
		this.repaintComponent=repaintComponent;
	}

	/**
	 * True when any listed profile field is set; a year_born or role of zero or less counts as
	 * unset.
	 */
	public boolean hasTooltip() {
		if (this.name!=null||this.year_born>0||this.location!=null||this.comment!=null||this.height!=null||this.size!=null||this.weight!=null||this.email!=null||this.msn!=null||this.occupation!=null||this.interests!=null||this.role>0||this.phone!=null) return true;
		else
			return false;
	}

	/**
	 * Builds an HTML tooltip, or returns null when hasTooltip is false. The first line joins name,
	 * age, weight, height, size and role. remove holds the length of the trailing separator to cut
	 * off: 2 for ", " and 1 for "/". For example, name "Al", an age of 30 and weight "70kg" build
	 * "Al, 30/70kg/", and cutting 1 gives "Al, 30/70kg". Location, occupation, interests and
	 * comment follow on their own lines.
	 */
	public String getTooltip() {
		StringBuffer sb=new StringBuffer();

		if (this.hasTooltip()) {
			// nl records that the first line has content, so a "<br>" is needed after it.
			boolean nl=false;
			int remove=0;

			sb.append("<html>");

			if (this.name!=null) {
				sb.append(escapeHtml(this.name)+", ");
				nl=true;
				remove=2;
			}

			if (this.year_born>0) {
				sb.append(this.getAge()+"/");
				nl=true;
				remove=1;
			}

			if (this.weight!=null) {
				sb.append(escapeHtml(this.weight)+"/");
				nl=true;
				remove=1;
			}

			if (this.height!=null) {
				sb.append(escapeHtml(this.height)+", ");
				nl=true;
				remove=2;
			}

			if (this.size!=null) {
				// Adds a leading ", " only after an earlier part that ended with "/", so size never
				// follows a slash directly and the line never starts with ", ".
				sb.append((remove<2&&nl?", ":"")+escapeHtml(this.size)+", ");
				nl=true;
				remove=2;
			}

			// Role codes 1 to 5 map to fixed labels; any other positive code adds nothing and
			// leaves remove as it was. Each label ends the line, so remove drops to 0.
			if (this.role>0) {
				switch (this.role) {
					case 2:sb.append((remove<2&&nl?", ":"")+"bottom");
						nl=true;
						remove=0;
						break;
					case 1:sb.append((remove<2&&nl?", ":"")+"top");
						nl=true;
						remove=0;
						break;
					case 3:sb.append((remove<2&&nl?", ":"")+"versatile");
						nl=true;
						remove=0;
						break;
					case 5:sb.append((remove<2&&nl?", ":"")+"versatile/bottom");
						nl=true;
						remove=0;
						break;
					case 4:sb.append((remove<2&&nl?", ":"")+"versatile/top");
						nl=true;
						remove=0;
						break;
				}
			}

			// Cuts the separator left by the last part that was added, for example the ", " after
			// size.
			if (remove>0) sb.delete(sb.length()-remove,sb.length());

			// Adds a line break only when the first line got some text, so a tooltip with only a
			// location does not start with a blank line.
			if (nl) {
				nl=false;
				sb.append("<br>");
			}

			if (this.location!=null) {
				sb.append(escapeHtml(this.location)+"<br>");
			}

			if (this.occupation!=null) {
				sb.append(escapeHtml(this.occupation)+"<br>");
			}

			// pre keeps the line breaks of multi-line text, and the text is escaped so it stays
			// literal.
			if (this.interests!=null) {
				sb.append("<pre>"+escapeHtml(this.interests)+"</pre>");
			}

			if (this.comment!=null) {
				sb.append("<pre>"+escapeHtml(this.comment)+"</pre>");
			}

			sb.append("</html>");
			return sb.toString();
		}
		else
			return null;
	}

	/**
	 * Uses only the calendar year: a birth year of 1980 gives the current year minus 1980,
	 * whatever the month. Years of 1900 or earlier give 0.
	 */
	public int getAge() {
		if (this.getYearBorn()>1900) return Calendar.getInstance().get(Calendar.YEAR)-this.getYearBorn();
		else
			return 0;
	}

	/**
	 * Runs only when no icon is loaded and an image name is set. A new thread reads
	 * VariableStore.imageURLPrefix plus the name through ImageIO. setIcon then notifies listeners
	 * from that thread. If doUpdate holds and decoding gave an image, the thread stores it as JPEG
	 * bytes in the image column. Failures while fetching are dropped without any report.
	 */
	private void loadImage() {
		if (this.icon==null&&this.image!=null&&this.image.length()>0) {
			new Thread(new Runnable() {
				public void run() {
					try {
						URL url=new URL(VariableStore.imageURLPrefix+User.this.image);
						User.this.setIcon(ImageIO.read(url));
						url=null;

						// doUpdate is read when the thread runs, not when it was started, so a
						// later setUpdate(false) can stop the write.
						if (User.this.doUpdate&&User.this.icon!=null) {
							try {
								Connection con=User.this.getConnection();
								PreparedStatement prep=con.prepareStatement("update tbl_users set image=? where user_id=?");

								int index=1;

								ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
								// Re-encodes the picture as JPEG, so the stored bytes may differ
								// from the fetched file.
								ImageIO.write(User.this.icon,"jpg",outputStream);
								prep.setBytes(index++,outputStream.toByteArray());

								prep.setInt(index,User.this.user_id);
								prep.executeUpdate();
								prep.close();
								con.close();

								prep=null;
								con=null;
							} catch (Exception ex) {ex.printStackTrace();}
						}
					} catch (Exception ex) {}
				}
			}).start();
		}
	}

	public int compareTo(Object other) {
		User u=(User)other;

		// If either user has a null nick, this throws NullPointerException.
		if (u.isOnline()==this.isOnline) return this.nick.toLowerCase().compareTo(u.getNick().toLowerCase());
		else if (this.isOnline) return -1;
		else
			return 1;
	}

	public String getName() {
		return this.name;
	}

	public String getLocation() {
		return this.location;
	}

	public String getEthnicity() {
		return this.ethnicity;
	}

	public String getOccupation() {
		return this.occupation;
	}

	public String getHeight() {
		return this.height;
	}

	public String getWeight() {
		return this.weight;
	}

	public String getSize() {
		return this.size;
	}

	public int getYearBorn() {
		return this.year_born;
	}

	public int getRole() {
		return this.role;
	}

	public String getInterests() {
		return this.interests;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getEmail() {
		return this.email;
	}

	public String getIcq() {
		return this.icq;
	}

	public String getMsn() {
		return this.msn;
	}

	public String getAol() {
		return this.aol;
	}

	public String getYahoo() {
		return this.yahoo;
	}

	public Date getLastSeen() {
		return this.last_seen;
	}

	public Date getDateCreated() {
		return this.date_created;
	}

	/**
	 * Returns "" rather than null when no time is set, so it can go straight into a display.
	 */
	public String getFormattedLastSeen() {
		if (this.last_seen!=null) return df.format(this.last_seen);
		else
			return "";
	}

	public String getFormattedDateCreated() {
		if (this.date_created!=null) return df.format(this.date_created);
		else
			return "";
	}

	/**
	 * Counts the temporary block and the permanent block alike.
	 */
	public boolean isBlocked() {
		if (this.blocked||this.permanentBlocked) return true;
		else
			return false;
	}

	public boolean isPermanentBlocked() {
		return this.permanentBlocked;
	}

	public boolean isAllowed() {
		return this.allowed;
	}

	/**
	 * Also reports true while isBeingUpdated is set.
	 */
	public boolean isReported() {
		if (this.reported||this.isBeingUpdated) return true;
		else
			return false;
	}

	public boolean isFriend() {
		return this.friend;
	}

	public boolean isValid() {
		return this.valid;
	}

	public boolean isDenied() {
		return this.denied;
	}

	public boolean isContributor() {
		return this.contributor;
	}

	public Channel getChannel() {
		return this.channel;
	}

	public String getNick() {
		return this.nick;
	}

	public int getID() {
		return this.user_id;
	}

	public int getExternalID() {
		return this.externalID;
	}

	public String getImage() {
		return this.image;
	}

	public String getBio() {
		return this.bio;
	}

	public String getGcomID() {
		return this.gcom_id;
	}

	/**
	 * Returns tidyRawBio, the text with its markers handled, not the raw stored rawBio.
	 */
	public String getRawBio() {
		return this.tidyRawBio;
	}

	public String getComment() {
		return this.comment;
	}

	/**
	 * Does nothing when the value is unchanged. Allowing a user also clears both blocks and the
	 * blocked-message flag, and all three columns are written together so the row matches memory.
	 * Revoking permission leaves the blocks as they are.
	 */
	public void setAllowed(boolean allowed) {
		if (this.allowed!=allowed) {
			this.allowed=allowed;

			if (allowed) {
				this.blocked=false;
				this.permanentBlocked=false;
				this.setBlockedMessageSent(false);
			}

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set allowed=?, blocked=?, perm_blocked=? where user_id=?");

					int index=1;
					prep.setBoolean(index++,allowed);
					prep.setBoolean(index++,this.blocked);
					prep.setBoolean(index++,this.permanentBlocked);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * Blocking clears friend, and both columns are written in one statement. Unblocking only
	 * resets the blocked-message flag, so a later block can send that message again.
	 */
	public void setBlocked(boolean blocked) {
		if (this.blocked!=blocked) {
			this.blocked=blocked;

			if (blocked) this.friend=false;
			else this.setBlockedMessageSent(false);

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set blocked=?, friend=? where user_id=?");

					int index=1;
					prep.setBoolean(index++,blocked);
					prep.setBoolean(index++,this.friend);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * A permanent block clears friend and allowed. Lifting it restores neither one.
	 */
	public void setPermanentBlocked(boolean permanentBlocked) {
		if (this.permanentBlocked!=permanentBlocked) {
			this.permanentBlocked=permanentBlocked;

			if (permanentBlocked) {
				this.friend=false;
				this.allowed=false;
			}

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set perm_blocked=?, friend=?, allowed=? where user_id=?");

					int index=1;
					prep.setBoolean(index++,permanentBlocked);
					prep.setBoolean(index++,this.friend);
					prep.setBoolean(index++,this.allowed);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * Only this flag changes; nothing is sent to ExternalResolver here, unlike setValid.
	 */
	public void setReported(boolean reported) {
		if (this.reported!=reported) {
			this.reported=reported;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set reported=? where user_id=?");

					int index=1;
					prep.setBoolean(index++,reported);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * Being made a friend clears both blocks before the flag is set, so the one statement writes
	 * blocked, perm_blocked and friend in a consistent state.
	 */
	public void setFriend(boolean friend) {
		if (this.friend!=friend) {
			if (friend) {
				this.blocked=false;
				this.permanentBlocked=false;
				this.setBlockedMessageSent(false);
			}

			this.friend=friend;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set blocked=?, perm_blocked=?, friend=? where user_id=?");

					int index=1;
					prep.setBoolean(index++,this.blocked);
					prep.setBoolean(index++,this.permanentBlocked);
					prep.setBoolean(index++,friend);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * When the value changes and doUpdate holds, writes the valid column and then, unless
	 * isReported is true, passes the user to updateExternalDB. fireUserChanged runs on every call,
	 * even when the value did not change.
	 */
	public void setValid(boolean valid) {
		if (this.valid!=valid) {
			this.valid=valid;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set valid=? where user_id=?");

					int index=1;
					prep.setBoolean(index++,valid);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}

				// isReported checks both reported and isBeingUpdated, so neither kind of user is
				// passed to ExternalResolver.reportUser again.
				if (!this.isReported()) this.updateExternalDB();
			}
		}

		this.fireUserChanged();
	}

	/**
	 * Hands the user to ExternalResolver.resolveUser; its work is not visible here.
	 */
	public void requestExternalDB() {
		ExternalResolver.resolveUser(this);
	}

	public void updateExternalDBGCCC() {
		ExternalResolver.updateGcccUser(this);
	}

	/**
	 * updateExternalDB calls reportUser, while updateExternalDBGCCC calls updateGcccUser.
	 */
	public void updateExternalDB() {
		ExternalResolver.reportUser(this);
	}

	public void setDateCreated(Date date_created) {
		this.date_created=date_created;
	}

	public void setExternalID(int id) {
		this.externalID=id;
	}

	public void setDenied(boolean denied) {
		this.denied=denied;
	}

	public void setContributor(boolean contributor) {
		this.contributor=contributor;
	}

	/**
	 * A null argument clears the field without writing to the database. An equal Date also skips
	 * the write, so repeated loads of the same time cost no query.
	 */
	public void setLastSeen(Date last_seen) {
		if (last_seen==null) {
			this.last_seen=null;
		}
		else if ((this.last_seen==null)||(!this.last_seen.equals(last_seen))) {
			this.last_seen=last_seen;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set last_seen=? where user_id=?");

					int index=1;

					if (last_seen!=null) prep.setTimestamp(index++,new Timestamp(last_seen.getTime()));
					else
						prep.setNull(index++,Types.TIMESTAMP);

					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * Same normalising pattern as the other text setters: a null or blank argument becomes null
	 * and writes SQL NULL only if a value was set before; otherwise the trimmed value is stored.
	 * The database is touched only when the value changes and doUpdate holds.
	 */
	public void setInterests(String interests) {
		boolean isModified=false;

		if (interests!=null&&interests.trim().length()>0) {
			if ((this.interests==null)||(!this.interests.equals(interests))) {
				isModified=true;
				this.interests=interests.trim();
			}
		}
		else {
			if (this.interests!=null) isModified=true;

			this.interests=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set interests=? where user_id=?");

				int index=1;

				if (this.interests!=null) prep.setString(index++,this.interests);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Follows setInterests: trimmed text, null for blank, and a one-column write only on change.
	 */
	public void setPhone(String phone) {
		boolean isModified=false;

		if (phone!=null&&phone.trim().length()>0) {
			if ((this.phone==null)||(!this.phone.equals(phone))) {
				isModified=true;
				this.phone=phone.trim();
			}
		}
		else {
			if (this.phone!=null) isModified=true;

			this.phone=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set phone=? where user_id=?");

				int index=1;

				if (this.phone!=null) prep.setString(index++,this.phone);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setPhone, for the email column.
	 */
	public void setEmail(String email) {
		boolean isModified=false;

		if (email!=null&&email.trim().length()>0) {
			if ((this.email==null)||(!this.email.equals(email))) {
				isModified=true;
				this.email=email.trim();
			}
		}
		else {
			if (this.email!=null) isModified=true;

			this.email=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set email=? where user_id=?");

				int index=1;

				if (this.email!=null) prep.setString(index++,this.email);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same normalise, compare and write pattern as setEmail, for this contact column.
	 */
	public void setIcq(String icq) {
		boolean isModified=false;

		if (icq!=null&&icq.trim().length()>0) {
			if ((this.icq==null)||(!this.icq.equals(icq))) {
				isModified=true;
				this.icq=icq.trim();
			}
		}
		else {
			if (this.icq!=null) isModified=true;

			this.icq=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set icq=? where user_id=?");

				int index=1;

				if (this.icq!=null) prep.setString(index++,this.icq);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setIcq, applied to its own column.
	 */
	public void setMsn(String msn) {
		boolean isModified=false;

		if (msn!=null&&msn.trim().length()>0) {
			if ((this.msn==null)||(!this.msn.equals(msn))) {
				isModified=true;
				this.msn=msn.trim();
			}
		}
		else {
			if (this.msn!=null) isModified=true;

			this.msn=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set msn=? where user_id=?");

				int index=1;

				if (this.msn!=null) prep.setString(index++,this.msn);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setIcq, applied to its own column.
	 */
	public void setAol(String aol) {
		boolean isModified=false;

		if (aol!=null&&aol.trim().length()>0) {
			if ((this.aol==null)||(!this.aol.equals(aol))) {
				isModified=true;
				this.aol=aol.trim();
			}
		}
		else {
			if (this.aol!=null) isModified=true;

			this.aol=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set aol=? where user_id=?");

				int index=1;

				if (this.aol!=null) prep.setString(index++,this.aol);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Leading zeros are stripped, as in the constructor, before the compare. On a change it first
	 * deletes the rows that already hold the new id, then assigns the id to this row. Both
	 * statements share one connection.
	 */
	public void setGcomID(String gcom_id) {
		boolean isModified=false;

		// Unlike the constructor, the length check lets "000" shrink to "" safely; the blank check
		// below then treats it as null.
		if (gcom_id!=null) while (gcom_id.length()>0&&gcom_id.charAt(0)=='0') gcom_id=gcom_id.substring(1);

		if (gcom_id!=null&&gcom_id.trim().length()>0) {
			if ((this.gcom_id==null)||(!this.gcom_id.equals(gcom_id))) {
				isModified=true;
				this.gcom_id=gcom_id.trim();
			}
		}
		else {
			if (this.gcom_id!=null) isModified=true;

			this.gcom_id=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("delete from tbl_users where gcom_id=?");
				prep.setString(1,gcom_id);
				prep.executeUpdate();
				prep.close();

				prep=con.prepareStatement("update tbl_users set gcom_id=? where user_id=?");

				int index=1;

				if (this.gcom_id!=null) prep.setString(index++,this.gcom_id);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setIcq, applied to its own column.
	 */
	public void setYahoo(String yahoo) {
		boolean isModified=false;

		if (yahoo!=null&&yahoo.trim().length()>0) {
			if ((this.yahoo==null)||(!this.yahoo.equals(yahoo))) {
				isModified=true;
				this.yahoo=yahoo.trim();
			}
		}
		else {
			if (this.yahoo!=null) isModified=true;

			this.yahoo=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set yahoo=? where user_id=?");

				int index=1;

				if (this.yahoo!=null) prep.setString(index++,this.yahoo);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same trim and compare pattern; height is stored as free text, not as a number.
	 */
	public void setHeight(String height) {
		boolean isModified=false;

		if (height!=null&&height.trim().length()>0) {
			if ((this.height==null)||(!this.height.equals(height))) {
				isModified=true;
				this.height=height.trim();
			}
		}
		else {
			if (this.height!=null) isModified=true;

			this.height=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set height=? where user_id=?");

				int index=1;

				if (this.height!=null) prep.setString(index++,this.height);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setHeight; weight is also free text.
	 */
	public void setWeight(String weight) {
		boolean isModified=false;

		if (weight!=null&&weight.trim().length()>0) {
			if ((this.weight==null)||(!this.weight.equals(weight))) {
				isModified=true;
				this.weight=weight.trim();
			}
		}
		else {
			if (this.weight!=null) isModified=true;

			this.weight=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set weight=? where user_id=?");

				int index=1;

				if (this.weight!=null) prep.setString(index++,this.weight);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setHeight, for the size column.
	 */
	public void setSize(String size) {
		boolean isModified=false;

		if (size!=null&&size.trim().length()>0) {
			if ((this.size==null)||(!this.size.equals(size))) {
				isModified=true;
				this.size=size.trim();
			}
		}
		else {
			if (this.size!=null) isModified=true;

			this.size=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set size=? where user_id=?");

				int index=1;

				if (this.size!=null) prep.setString(index++,this.size);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Compares the int directly; any value is accepted, but getAge and getTooltip ignore years of
	 * 1900 or earlier.
	 */
	public void setYearBorn(int year_born) {
		if (this.year_born!=year_born) {
			this.year_born=year_born;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set year_born=? where user_id=?");

					int index=1;
					prep.setInt(index++,this.year_born);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * Stores the code as it is; getTooltip shows labels only for codes 1 to 5.
	 */
	public void setRole(int role) {
		if (this.role!=role) {
			this.role=role;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set role=? where user_id=?");

					int index=1;
					prep.setInt(index++,this.role);
					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	/**
	 * Like setGcomID: on a change it deletes the rows that already hold the new nick, then renames
	 * this row. Since equals and compareTo use nick, changing it changes how this user compares
	 * with others.
	 */
	public void setNick(String nick) {
		boolean isModified=false;

		if (nick!=null&&nick.trim().length()>0) {
			if ((this.nick==null)||(!this.nick.equals(nick))) {
				isModified=true;
				this.nick=nick.trim();
			}
		}
		else {
			if (this.nick!=null) isModified=true;

			this.nick=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("delete from tbl_users where nick=?");
				prep.setString(1,nick);
				prep.executeUpdate();
				prep.close();

				prep=con.prepareStatement("update tbl_users set nick=? where user_id=?");

				int index=1;

				if (this.nick!=null) prep.setString(index++,this.nick);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same trim and compare pattern; a set name makes hasTooltip true.
	 */
	public void setName(String name) {
		boolean isModified=false;

		if (name!=null&&name.trim().length()>0) {
			if ((this.name==null)||(!this.name.equals(name))) {
				isModified=true;
				this.name=name.trim();
			}
		}
		else {
			if (this.name!=null) isModified=true;

			this.name=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set name=? where user_id=?");

				int index=1;

				if (this.name!=null) prep.setString(index++,this.name);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setName, for location.
	 */
	public void setLocation(String location) {
		boolean isModified=false;

		if (location!=null&&location.trim().length()>0) {
			if ((this.location==null)||(!this.location.equals(location))) {
				isModified=true;
				this.location=location.trim();
			}
		}
		else {
			if (this.location!=null) isModified=true;

			this.location=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set location=? where user_id=?");

				int index=1;

				if (this.location!=null) prep.setString(index++,this.location);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setName; ethnicity is stored but getTooltip does not show it.
	 */
	public void setEthnicity(String ethnicity) {
		boolean isModified=false;

		if (ethnicity!=null&&ethnicity.trim().length()>0) {
			if ((this.ethnicity==null)||(!this.ethnicity.equals(ethnicity))) {
				isModified=true;
				this.ethnicity=ethnicity.trim();
			}
		}
		else {
			if (this.ethnicity!=null) isModified=true;

			this.ethnicity=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set ethnicity=? where user_id=?");

				int index=1;

				if (this.ethnicity!=null) prep.setString(index++,this.ethnicity);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Same pattern as setName, for occupation.
	 */
	public void setOccupation(String occupation) {
		boolean isModified=false;

		if (occupation!=null&&occupation.trim().length()>0) {
			if ((this.occupation==null)||(!this.occupation.equals(occupation))) {
				isModified=true;
				this.occupation=occupation.trim();
			}
		}
		else {
			if (this.occupation!=null) isModified=true;

			this.occupation=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set occupation=? where user_id=?");

				int index=1;

				if (this.occupation!=null) prep.setString(index++,this.occupation);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Sets image and bio together and fires a single change event when either differs. The bio is
	 * compared with rawBio, the form stored as given.
	 */
	public void setUserInfo(String image,String bio) {
		boolean changed=false;

		if ((this.image==null)||(!this.image.equals(image))) {
			this.setImage(image);
			changed=true;
		}

		// A null bio clears an existing one.
		if ((this.bio==null)||(bio==null)||(!bio.equals(this.rawBio))) {
			this.setBio(bio);
			changed=true;
		}

		if (changed) this.fireUserChanged();
	}

	public void setChannel(Channel channel) {
		// A missing current channel always counts as a change; otherwise Channel.equals decides.
		// The column stores channel.getID().
		if ((this.channel==null)||(!this.channel.equals(channel))) {
			this.channel=channel;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set channel=? where user_id=?");

					int index=1;

					if (this.channel!=null) prep.setString(index++,this.channel.getID());
					else
						prep.setNull(index++,Types.CHAR);

					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}

			this.fireUserChanged();
		}
	}

	/**
	 * Clearing the profile disposes the frame of the old profile, so no window is left open for a
	 * profile nothing refers to.
	 */
	public void setProfile(UserProfile profile) {
		if (profile==null&&this.profile!=null&&this.profile.getFrame()!=null) this.profile.getFrame().dispose();

		this.profile=profile;
	}

	public UserProfile getProfile() {
		return this.profile;
	}

	/**
	 * Notifies listeners even when the same image is set again.
	 */
	public void setIcon(BufferedImage icon) {
		this.icon=icon;
		this.fireUserChanged();
	}

	public BufferedImage getIcon() {
		return this.icon;
	}

	public void setComment(String comment) {
		boolean isModified=false;

		if (comment!=null&&comment.trim().length()>0) {
			if ((this.comment==null)||(!this.comment.equals(comment))) {
				isModified=true;
				this.comment=comment.trim();
			}
		}
		else {
			if (this.comment!=null) isModified=true;

			this.comment=null;
		}

		if (isModified&&this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set comment=? where user_id=?");

				int index=1;

				if (this.comment!=null) prep.setString(index++,this.comment);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	/**
	 * Shows the nick, plus the channel number in parentheses when it is above 1; a null nick
	 * prints as "null".
	 */
	public String toString() {
		return this.nick+(this.channelNumber>1?" ("+this.channelNumber+")":"");
	}

	public boolean isGcccUser() {
		return this.isGccc;
	}

	/**
	 * Lets callers batch field changes in memory and then write them at once with store.
	 */
	public void setUpdate(boolean doUpdate) {
		this.doUpdate=doUpdate;
	}

	public void setGcccUser(boolean isGccc) {
		this.isGccc=isGccc;
	}

	/**
	 * Presence listeners fire only when the state changes. Every call with true still refreshes
	 * last_seen to now and writes it, so repeated calls keep the time current.
	 */
	public void setOnline(boolean isOnline) {
		if (this.isOnline!=isOnline) {
			this.isOnline=isOnline;
			this.firePresenceChanged();
		}

		if (isOnline) {
			this.last_seen=new Date();

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set last_seen=? where user_id=?");

					int index=1;
					prep.setTimestamp(index++,new Timestamp(this.last_seen.getTime()));

					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
			}
		}
	}

	public boolean isOnline() {
		return this.isOnline;
	}

	/**
	 * Compares with another user's nick, or with the toString of any other object, so a User
	 * equals the String of its own nick. A null nick on this user throws NullPointerException.
	 */
	public boolean equals(Object obj) {
		if (obj!=null) {
			if (obj instanceof User) {
				return this.nick.equals(((User)obj).getNick());
			}
			else {
				return this.nick.equals(obj.toString());
			}
		}
		else
			return false;
	}

	/**
	 * A change always drops the cached profile. With doUpdate on, it also saves the name and
	 * clears the icon, so loadImage really fetches the new picture. With doUpdate off, loadImage
	 * runs only if no icon is cached yet.
	 */
	public void setImage(String image) {
		boolean isModified=false;

		if (image!=null&&image.trim().length()>0) { // has an image property
			if ((this.image==null)||(!this.image.equals(image))) {
				isModified=true;
				this.image=image.trim();
			}
		}
		else { // image received empty
			if (this.image!=null) isModified=true;

			this.image=null;
		}

		if (isModified) { // image property changed
			this.profile=null;

			if (this.doUpdate) {
				try {
					Connection con=this.getConnection();
					PreparedStatement prep=con.prepareStatement("update tbl_users set image_name=? where user_id=?");

					int index=1;

					if (this.image!=null) prep.setString(index++,this.image);
					else
						prep.setNull(index++,Types.CHAR);

					prep.setInt(index,this.user_id);
					prep.executeUpdate();
					prep.close();
					con.close();

					prep=null;
					con=null;
				} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}

				this.icon=null;
				this.loadImage();
			}
			else
				this.loadImage();
		}
	}

	/**
	 * Keeps the argument in rawBio. A leading character with code 2 sets isGccc and is dropped
	 * from tidyRawBio, and characters with code 1 become spaces. bio is then rebuilt as escaped
	 * HTML with links. A null argument leaves tidyRawBio and isGccc as they were, and bio becomes
	 * "".
	 */
	public void setBio(String bio) {
		this.rawBio=bio;

		if (bio!=null) {
			this.isGccc=bio.startsWith(Character.toString((char)2));
			bio=bio.replace((char)1,' ');
			this.tidyRawBio=bio;

			if (this.isGccc) this.tidyRawBio=this.tidyRawBio.substring(1);
		}

		try {
			// StringTokenizer splits on whitespace, so line breaks and runs of spaces become
			// single spaces. A null bio throws here, which the catch turns into "".
			StringTokenizer tokenizer=new StringTokenizer(bio);
			StringBuffer sb=new StringBuffer();

			while (tokenizer.hasMoreTokens()) sb.append(this.checkForURL(tokenizer.nextToken())+" ");

			this.bio=sb.toString().trim();
		} catch (Exception ex) {this.bio="";}

		// The stored column gets rawBio, markers included, so restore can rebuild every derived
		// field.
		if (this.doUpdate) {
			try {
				Connection con=this.getConnection();
				PreparedStatement prep=con.prepareStatement("update tbl_users set bio=? where user_id=?");

				int index=1;

				if (this.rawBio!=null) prep.setString(index++,this.rawBio);
				else
					prep.setNull(index++,Types.CHAR);

				prep.setInt(index,this.user_id);
				prep.executeUpdate();
				prep.close();
				con.close();

				prep=null;
				con=null;
			} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}
		}
	}

	private String checkForURL(String s) {
		if (s.toLowerCase().trim().startsWith("http://")) {
			return "<a href=\""+escapeHtml(s)+"\">"+escapeHtml(s)+"</a>";
		}
		else if (s.toLowerCase().trim().matches(VariableStore.urlRegex)) {
			return "<a href=\"http://"+escapeHtml(s.trim())+"\">"+escapeHtml(s)+"</a>";
		}

		return escapeHtml(s);
	}

	/**
	 * Escapes the four characters & < > and ", so "a<b" becomes "a&lt;b". Apostrophes pass through
	 * unchanged, and a null argument throws NullPointerException.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb=new StringBuffer(s.length());

		for (int i=0;i<s.length();i++) {
			char c=s.charAt(i);

			switch (c) {
				case '&':sb.append("&amp;");break;
				case '<':sb.append("&lt;");break;
				case '>':sb.append("&gt;");break;
				case '"':sb.append("&quot;");break;
				default:sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Writes every column except allowed in one statement, whatever doUpdate says. It returns
	 * false when no row id is known or the update fails. The index order must match the column
	 * order in the SQL.
	 */
	public boolean store() {
		boolean success=true;

		if (this.user_id<0) return false;

		try {
			Connection con=this.getConnection();
			PreparedStatement prep=con.prepareStatement("update tbl_users set nick=?, gcom_id=?, valid=?, name=?, location=?, ethnicity=?, occupation=?, height=?, weight=?, size=?, year_born=?, role=?, interests=?, comment=?, phone=?, email=?, icq=?, msn=?, aol=?, yahoo=?, bio=?, channel=?, image_name=?, image=?, last_seen=?, blocked=?, perm_blocked=?, friend=?, reported=? where user_id=?");

			int index=1;
			prep.setString(index++,this.nick);

			if (this.gcom_id!=null) prep.setString(index++,this.gcom_id);
			else
				prep.setNull(index++,Types.CHAR);

			prep.setBoolean(index++,this.valid);

			if (this.name!=null) prep.setString(index++,this.name);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.location!=null) prep.setString(index++,this.location);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.ethnicity!=null) prep.setString(index++,this.ethnicity);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.occupation!=null) prep.setString(index++,this.occupation);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.height!=null) prep.setString(index++,this.height);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.weight!=null) prep.setString(index++,this.weight);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.size!=null) prep.setString(index++,this.size);
			else
				prep.setNull(index++,Types.CHAR);

			prep.setInt(index++,this.year_born);
			prep.setInt(index++,this.role);

			if (this.interests!=null) prep.setString(index++,this.interests);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.comment!=null) prep.setString(index++,this.comment);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.phone!=null) prep.setString(index++,this.phone);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.email!=null) prep.setString(index++,this.email);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.icq!=null) prep.setString(index++,this.icq);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.msn!=null) prep.setString(index++,this.msn);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.aol!=null) prep.setString(index++,this.aol);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.yahoo!=null) prep.setString(index++,this.yahoo);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.rawBio!=null) prep.setString(index++,this.rawBio);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.channel!=null) prep.setString(index++,this.channel.getID());
			else
				prep.setNull(index++,Types.CHAR);

			if (this.image!=null) prep.setString(index++,this.image);
			else
				prep.setNull(index++,Types.CHAR);

			// Sends the icon as JPEG bytes, or a SQL NULL when no icon is loaded, which clears any
			// stored picture.
			if (this.icon!=null) {
				ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
				ImageIO.write(this.icon,"jpg",outputStream);
				prep.setBytes(index++,outputStream.toByteArray());
			}
			else
				prep.setNull(index++,Types.BLOB);

			if (this.last_seen!=null) prep.setTimestamp(index++,new Timestamp(this.last_seen.getTime()));
			else
				prep.setNull(index++,Types.TIMESTAMP);
			prep.setBoolean(index++,this.blocked);
			prep.setBoolean(index++,this.permanentBlocked);
			prep.setBoolean(index++,this.friend);
			prep.setBoolean(index++,this.reported);
			prep.setInt(index,this.user_id);
			prep.executeUpdate();
			prep.close();
			con.close();

			prep=null;
			con=null;
		} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();success=false;}

		return success;
	}

	/**
	 * Finds the row by user_id, else gcom_id, else nick. If none of them is set, prep stays null
	 * and the resulting exception makes this return false. Fields are loaded with doUpdate off, so
	 * the setters only normalise values. The nick, id, valid flag and numbers are assigned
	 * directly, without that normalising.
	 */
	public boolean restore() {
		try {
			Connection con=this.getConnection();
			PreparedStatement prep=null;

			if (this.user_id>=0) {
				// user_id is an int, so adding it to the SQL text cannot change the shape of the
				// query.
				prep=con.prepareStatement("select * from tbl_users where user_id="+this.user_id);
			}
			else if (this.gcom_id!=null) {
				prep=con.prepareStatement("select * from tbl_users where gcom_id=?");
				prep.setString(1,this.gcom_id);
			}
			else if (this.nick!=null) {
				prep=con.prepareStatement("select * from tbl_users where nick=?");
				prep.setString(1,this.nick);
			}

			ResultSet rs=prep.executeQuery();

			if (rs.next()) {
				this.doUpdate=false;
				this.user_id=rs.getInt("user_id");
				this.nick=rs.getString("nick");
				this.valid=rs.getBoolean("valid");
				this.gcom_id=rs.getString("gcom_id");
				this.setName(rs.getString("name"));
				this.setLocation(rs.getString("location"));
				this.setEthnicity(rs.getString("ethnicity"));
				this.setOccupation(rs.getString("occupation"));
				this.setHeight(rs.getString("height"));
				this.setWeight(rs.getString("weight"));
				this.setSize(rs.getString("size"));
				this.year_born=rs.getInt("year_born");
				this.role=rs.getInt("role");
				this.setInterests(rs.getString("interests"));
				this.setComment(rs.getString("comment"));
				this.setPhone(rs.getString("phone"));
				this.setEmail(rs.getString("email"));
				this.setIcq(rs.getString("icq"));
				this.setMsn(rs.getString("msn"));
				this.setAol(rs.getString("aol"));
				this.setYahoo(rs.getString("yahoo"));
				// setBio also sets isGccc and builds the HTML bio from the stored text.
				this.setBio(rs.getString("bio"));

				String channelID=rs.getString("channel");

				if (channelID!=null) {
					// The channel is looked up in VariableStore.channels by id; an unknown id
					// leaves null, and a null column leaves the current channel.
					this.channel=(Channel)VariableStore.channels.get(channelID);
				}

				String image_name=rs.getString("image_name");

				try {
					// Reconciles the stored picture with the image name. With no name in memory,
					// or a different one, the stored name is taken along with its bytes; with the
					// same name, only the bytes are decoded. Stored bytes without a stored name
					// are ignored.
					byte[] image_object=rs.getBytes("image");

					if (image_object!=null) {
						try {
							if ((this.image==null)&&(image_name!=null)) { // load the image and save its associated name
								this.image=image_name;
								this.icon=ImageIO.read(new ByteArrayInputStream(image_object));
							}
							else if (image_name!=null&&this.image!=null&&this.image.equals(image_name)) { // the names match, so the image should be ok
								this.icon=ImageIO.read(new ByteArrayInputStream(image_object));
							}
							else if (image_name!=null) { // the names differ, use the stored image along with its name
								this.image=image_name;
								this.icon=ImageIO.read(new ByteArrayInputStream(image_object));
							}
						} catch (Exception ex) {ex.printStackTrace();}
					}
					else if (this.image==null) this.image=image_name; // no stored picture yet: keep its name
				} catch (Exception ex) {ex.printStackTrace();}

				try {
					// A NULL last_seen makes getTimestamp return null, and the silent catch leaves
					// the field as it was.
					this.setLastSeen(new Date(rs.getTimestamp("last_seen").getTime()));
				} catch (Exception ex) {}

				this.blocked=rs.getBoolean("blocked");
				this.permanentBlocked=rs.getBoolean("perm_blocked");
				this.friend=rs.getBoolean("friend");
				this.reported=rs.getBoolean("reported");
				this.allowed=rs.getBoolean("allowed");
				// date_created comes only from the row; create does not set it here.
				this.date_created=rs.getTimestamp("date_created");
				rs.close();
				prep.close();
				this.doUpdate=true;
				con.close();

				rs=null;
				prep=null;
				con=null;

				return true;
			}
			rs.close();
			prep.close();
			con.close();
		} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}

		// Restores doUpdate after a failure part-way through, so later setters write again.
		this.doUpdate=true;
		return false;
	}

	/**
	 * Deletes the row by id, then the photos that IOManager keeps for that id; the photos are
	 * removed only if the delete succeeded.
	 */
	public boolean remove() {
		try {
			Connection con=this.getConnection();
			Statement stmt=con.createStatement();
			stmt.executeUpdate("delete from tbl_users where user_id="+this.user_id);
			stmt.close();
			con.close();

			stmt=null;
			con=null;

			IOManager.deletePhotos(this.getID());
			return true;
		} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}

		return false;
	}

	/**
	 * Inserts all 30 columns, always with a NULL picture blob; the picture is stored later by
	 * loadImage or store. valid is sent as 1 or 0 rather than as a boolean. Afterwards user_id is
	 * set from the table so later setters can write to the new row.
	 */
	public boolean create() {
		try {
			Connection con=this.getConnection();
			PreparedStatement prep=con.prepareStatement("insert into tbl_users (nick, gcom_id, valid, name, location, ethnicity, occupation, height, weight, size, year_born, role, interests, comment,phone, email, icq, msn, aol, yahoo, bio,channel, image_name, image, last_seen, blocked, perm_blocked, friend, reported, allowed) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			int index=1;
			prep.setString(index++,this.nick);

			if (this.gcom_id!=null) prep.setString(index++,this.gcom_id);
			else
				prep.setNull(index++,Types.CHAR);

			prep.setInt(index++,this.valid?1:0);

			if (this.name!=null) prep.setString(index++,this.name);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.location!=null) prep.setString(index++,this.location);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.ethnicity!=null) prep.setString(index++,this.ethnicity);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.occupation!=null) prep.setString(index++,this.occupation);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.height!=null) prep.setString(index++,this.height);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.weight!=null) prep.setString(index++,this.weight);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.size!=null) prep.setString(index++,this.size);
			else
				prep.setNull(index++,Types.CHAR);

			prep.setInt(index++,this.year_born);
			prep.setInt(index++,this.role);

			if (this.interests!=null) prep.setString(index++,this.interests);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.comment!=null) prep.setString(index++,this.comment);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.phone!=null) prep.setString(index++,this.phone);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.email!=null) prep.setString(index++,this.email);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.icq!=null) prep.setString(index++,this.icq);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.msn!=null) prep.setString(index++,this.msn);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.aol!=null) prep.setString(index++,this.aol);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.yahoo!=null) prep.setString(index++,this.yahoo);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.rawBio!=null) prep.setString(index++,this.rawBio);
			else
				prep.setNull(index++,Types.CHAR);

			if (this.channel!=null) prep.setString(index++,this.channel.getID());
			else
				prep.setNull(index++,Types.CHAR);

			if (this.image!=null) prep.setString(index++,this.image);
			else
				prep.setNull(index++,Types.CHAR);
			prep.setNull(index++,Types.BLOB);

			if (this.last_seen!=null) prep.setTimestamp(index++,new Timestamp(this.last_seen.getTime()));
			else
				prep.setNull(index++,Types.TIMESTAMP);
			prep.setBoolean(index++,this.blocked);
			prep.setBoolean(index++,this.permanentBlocked);
			prep.setBoolean(index++,this.friend);
			prep.setBoolean(index++,this.reported);
			prep.setBoolean(index,this.allowed);
			prep.executeUpdate();
			prep.close();
			prep=null;

			Statement stmt=con.createStatement();
			// Takes the highest user_id in the table as this row's id.
			ResultSet rs=stmt.executeQuery("select MAX(user_id) from tbl_users");

			if (rs.next()) {
				this.user_id=rs.getInt(1);
			}

			rs.close();
			stmt.close();
			con.close();
			// Turns writes back on, so setters called after create update the new row.
			this.doUpdate=true;

			stmt=null;
			con=null;

			return true;
		} catch (Exception ex) {ex.printStackTrace();this.dbError=ex.getMessage();}

		return false;
	}
}

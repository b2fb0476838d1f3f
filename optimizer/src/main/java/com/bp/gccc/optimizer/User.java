/*
 * Keeps one user row of tbl_users in memory: profile text, contact handles, the blocked, friend,
 * reported, allowed and valid flags, and an optional decoded icon. While doUpdate is true, each
 * setter first normalises its input (trimmed, blank becomes null), then writes only its own column
 * to the row keyed by user_id. restore picks the row by user_id, gcom_id or nick and switches
 * doUpdate off while loading, so the setters it calls don't write back. create inserts a row and
 * reads back its id, store rewrites most columns in one statement, and remove deletes the row.
 * Ordering in compareTo uses online status and then nick; equality in equals uses nick alone.
 */
package com.bp.gccc.optimizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JList;

/**
 * Comparable is used raw, so compareTo takes an Object and casts it; comparing with anything but a
 * User throws ClassCastException.
 */
public class User extends DBObject implements Serializable, Comparable{
	
	/**
	 * Screen name used by toString, equals and compareTo, and as the last-resort lookup key in
	 * restore when user_id and gcom_id are both unset.
	 */
	private String nick;
	/**
	 * Image name kept in the image_name column; a change written through setImage drops the cached
	 * icon.
	 */
	private String image;
	/**
	 * Display bio with whitespace runs collapsed; rawBio is the exact text stored in the bio
	 * column, and tidyRawBio is rawBio with character 1 turned into spaces and a leading character
	 * 2 removed.
	 */
	private String bio;
	private String rawBio;
	private String tidyRawBio;
	/**
	 * toString appends this in parentheses only when it is above 1.
	 */
	private int channelNumber;
	/**
	 * Set by setBio from a leading character 2 in a non-null bio, or directly by setGcccUser;
	 * whichever runs last decides the value.
	 */
	private boolean isGccc=false;
	/**
	 * Both constructors set this to false, and compareTo sorts online users first.
	 */
	private boolean isOnline=true;
	private String comment;



	private ArrayList listeners = new ArrayList();
	private ArrayList presenceListeners = new ArrayList();

	/**
	 * Decoded picture loaded by restore from the image blob; store JPEG-encodes it back into the
	 * blob, while create never writes it.
	 */
	private BufferedImage icon = null;
	
	private JList repaintComponent;
	
	/**
	 * While true, each setter writes its own change to the database at once; restore clears it
	 * during loading so values read from the row are not written back.
	 */
	private boolean doUpdate=true;
	
	private boolean reported = false;
	private boolean allowed = false;
	private boolean denied = false;
	private boolean contributor = false;
	

	/**
	 * A single formatter shared by every instance, used only by the two getFormatted methods.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	// database fields
	
	private int        user_id = -1;
	/**
	 * Holds the id passed to the int constructor and appears only in create's log lines; lookups
	 * and updates use user_id, which stays -1 until create or restore assigns it.
	 */
	private int old_id = -1;
	/**
	 * Stored without leading zeros by the String constructor and setGcomID; getMemberID reads the
	 * part after its first underscore.
	 */
	private String gcom_id = null;
	
	private String     name;
	private String     location;
	private String     ethnicity;
	private String     occupation;
	private String     height;
	private String     weight;
	private int        year_born;
	private int        role;
	private String     size;
	private String     interests;
	private String     phone;
	private String     email;
	private String     icq;
	private String     msn;
	private String     aol;
	private String     yahoo;
	private Date       last_seen;
	private Date date_created;

	
	/**
	 * blocked and friend are kept mutually exclusive: setting either one true clears the other,
	 * and both setters write the two columns together.
	 */
	private boolean    blocked = false;
	private boolean    friend  = false;
	private boolean    valid = false;
	/**
	 * While true, isReported answers true whatever the reported flag holds.
	 */
	private boolean isBeingUpdated = false;
	
	private int externalID = -1;
    /**
     * store and create call this logger without a null check, so setLogger has to run before
     * either of them.
     */
    private Logger logger;
	
	/**
	 * Keeps the id only as old_id, with user_id left at -1 and nick and gcom_id null, so restore
	 * has no key to search by and returns false, and store refuses to run until create assigns an
	 * id.
	 */
	public User(ConnectionManager mgr, int user_id){
		super(mgr);
		this.old_id = user_id;
		nick = null;
		isOnline=false;
	}
	
	/**
	 * With isNick false the text is a gcom id: it is trimmed and leading zeros are removed, so "
	 * 0042 " becomes "42". With isNick true it becomes the trimmed nick. Either way user_id is -1
	 * until restore or create sets it.
	 */
	public User(ConnectionManager mgr, String nickOrID, boolean isNick){
		super(mgr);
		if (!isNick){
			this.gcom_id = nickOrID.trim();
			while (this.gcom_id.charAt(0)== '0'){
				this.gcom_id = this.gcom_id.substring(1);
			}
			nick = null;
		}else{
			this.nick = nickOrID.trim();
			this.gcom_id = null;
		}
		this.user_id=-1;
		isOnline=false;
		
	}
	public void setLogger(Logger logger){
	    this.logger = logger;
	}
	
	/* ##################
	   ## Main methods ##
	   ################## */

	public String getMemberID(){
		// Returns the text after the first underscore, but only when that underscore is not the
		// first character: "ab_12" gives "12", while "_12" and an id with no underscore give "".
		if (this.gcom_id!=null&&this.gcom_id.indexOf("_")>0){
			return this.gcom_id.substring(this.gcom_id.indexOf("_")+1);
		}else{
			return "";
		}
	}
	
	/**
	 * Subtracts year_born from the current calendar year; a year_born of 1900 or less, including
	 * the unset 0, gives an age of 0.
	 */
	public int getAge(){
		if (getYearBorn()>1900)
			return Calendar.getInstance().get(Calendar.YEAR)-getYearBorn();
		else
			return 0;
	}
	
	/**
	 * Online users sort before offline ones; when both have the same status, nicks are compared
	 * after lower-casing, so "alice" comes before "Bob" even though a plain comparison would put
	 * "Bob" first.
	 */
	public int compareTo(Object o){
		User u=(User)o;
		if (u.isOnline()==this.isOnline){
			return this.nick.toLowerCase().compareTo(u.getNick().toLowerCase());
		}else{
			if (this.isOnline)
				return -1;
			else
				return 1;
		}
	}
	
	/* ########################### 
	   ## Getter/Setter Methods ##
	   ########################### */
	
	public String getName(){
		return name;
	}
	public String getLocation(){
		return location;
	}
	public String getEthnicity(){
		return ethnicity;
	}
	public String getOccupation(){
		return occupation;
	}
	public String getHeight(){
		return height;
	}
	public String getWeight(){
		return weight;
	}
	public String getSize(){
		return size;
	}
	public int getYearBorn(){
		return year_born;
	}
	public int getRole(){
		return role;
	}
	public String getInterests(){
		return interests;
	}
	public String getPhone(){
		return phone;
	}
	public String getEmail(){
		return email;
	}
	public String getIcq(){
		return icq;
	}
	public String getMsn(){
		return msn;
	}
	public String getAol(){
		return aol;
	}
	public String getYahoo(){
		return yahoo;
	}
	public Date getLastSeen(){
		return last_seen;
	}
	public Date getDateCreated(){
		return date_created;
	}
	/**
	 * Both formatted getters return an empty string instead of null when the date is unset, and
	 * otherwise use the shared df pattern.
	 */
	public String getFormattedLastSeen(){
		if (last_seen!=null)
			return df.format(last_seen);
		else
			return "";
	}
	public String getFormattedDateCreated(){
		if (date_created!=null)
			return df.format(date_created);
		else
			return "";
	}
	public boolean isBlocked(){
		return blocked;
	}
	public boolean isAllowed(){
		return allowed;
	}
	
	/**
	 * Also true while isBeingUpdated is set, independent of the stored reported flag.
	 */
	public boolean isReported(){
		if (reported || isBeingUpdated)
			return true;
		else
			return false;
	}
	
	public boolean isFriend(){
		return friend;
	}
	public boolean isValid(){
		return valid;
	}
	public boolean isDenied(){
		return denied;
	}
	public boolean isContributor(){
		return contributor;
	}
	public String getNick(){
		return nick;
	}
	
	public int getID(){
		return user_id;
	}
	public int getOldID(){
		return old_id;
	}
	public int getExternalID(){
		return externalID;
	}

	public String getImage(){
		return image;
	}
	
	public String getBio(){
		return bio;
	}
	public String getGcomID(){
		return gcom_id;
	}
	/**
	 * Returns tidyRawBio, not rawBio: the stored text with character 1 replaced by spaces and a
	 * leading character 2 marker removed.
	 */
	public String getRawBio() {
		return tidyRawBio;
	}
	public String getComment() {
		return comment;
	}
	
	
	/**
	 * Only a real change of value reaches the database, and with doUpdate off the field changes
	 * alone. The field is assigned before the write, so if the update fails the object keeps the
	 * new value while the row keeps the old one. Failures are printed and their message kept in
	 * the inherited dbError; nothing is thrown.
	 */
	public void setAllowed(boolean allowed){
		if (this.allowed!=allowed){
			this.allowed=allowed;
			if (doUpdate){
				try{
					Connection con=getConnection();
					PreparedStatement prep=
						con.prepareStatement("update tbl_users set allowed=? where user_id=?");
					// Parameters are numbered from 1 in placeholder order, so after the
					// post-increment index points at the user_id slot.
					int index=1;
					prep.setBoolean(index++, allowed);					
					prep.setInt(index, user_id);
					
					prep.executeUpdate();
					prep.close();
					prep=null;
					con=null;
				}catch(Exception ex){
					ex.printStackTrace();
					dbError = ex.getMessage();
				}
			}
		}
	}
	/**
	 * Blocking also clears friend, and both columns are written so the row never ends up holding
	 * blocked and friend together. Unblocking leaves friend untouched.
	 */
	public void setBlocked(boolean blocked){
		if (this.blocked!=blocked){
			this.blocked=blocked;
			if (blocked)
				this.friend=false;
			if (doUpdate){
				try{
					Connection con=getConnection();
					PreparedStatement prep=
						con.prepareStatement("update tbl_users set blocked=?, friend=? where user_id=?");
					int index=1;
					prep.setBoolean(index++, blocked);
					prep.setBoolean(index++, friend);
					prep.setInt(index, user_id);
					
					prep.executeUpdate();
					prep.close();
					prep=null;
					con=null;
				}catch(Exception ex){
					ex.printStackTrace();
					dbError = ex.getMessage();
				}
			}
		}
	}
	
	/**
	 * Writes only the reported column; isReported can still answer true through isBeingUpdated.
	 */
	public void setReported(boolean reported){
		if (this.reported!=reported){
			this.reported=reported;
			if (doUpdate){
				try{
					Connection con=getConnection();
					PreparedStatement prep=
						con.prepareStatement("update tbl_users set reported=? where user_id=?");
					int index=1;
					prep.setBoolean(index++, reported);
					prep.setInt(index, user_id);
					
					prep.executeUpdate();
					prep.close();
					prep=null;
					con=null;
				}catch(Exception ex){
					ex.printStackTrace();
					dbError = ex.getMessage();
				}
			}
		}
	}
	
	/**
	 * Mirror of setBlocked: befriending clears blocked, and both columns are written. Unfriending
	 * leaves blocked as it is.
	 */
	public void setFriend(boolean friend){
		if (this.friend!=friend){
			// blocked is cleared before the statement is built, so the update binds the
			// already-cleared value.
			if (friend)
				this.blocked=false;
			this.friend=friend;
			if (doUpdate){
				try{
					Connection con=getConnection();
					PreparedStatement prep=
						con.prepareStatement("update tbl_users set blocked=?, friend=? where user_id=?");
					int index=1;
					prep.setBoolean(index++, blocked);
					prep.setBoolean(index++, friend);
					prep.setInt(index, user_id);
					
					prep.executeUpdate();
					prep.close();
					prep=null;
					con=null;
				}catch(Exception ex){
					ex.printStackTrace();
					dbError = ex.getMessage();
				}
			}
		}
	}
	/**
	 * Same change-only write as setAllowed, for the valid column; create and store also carry
	 * valid in their full-row statements.
	 */
	public void setValid(boolean valid){
		if (this.valid!=valid){
			this.valid=valid;
			if (doUpdate){
				try{
					Connection con=getConnection();
					PreparedStatement prep=
						con.prepareStatement("update tbl_users set valid=? where user_id=?");
					int index=1;
					prep.setBoolean(index++, valid);
					
					prep.setInt(index, user_id);
					
					prep.executeUpdate();
					prep.close();
					prep=null;
					con=null;
				}catch(Exception ex){
					ex.printStackTrace();
					dbError = ex.getMessage();
				}
			}
		}
	}
	/**
	 * Changes only the field: neither store nor create lists date_created, so restore is the only
	 * place in this class that reads the column.
	 */
	public void setDateCreated(Date created){
		this.date_created = created;
	}
	/**
	 * A null date clears the field without touching the database; a non-null date is written only
	 * when it differs from the current one under Date.equals, which compares millisecond times.
	 */
	public void setLastSeen(Date seen){
		if (seen==null){
			this.last_seen = null;
		}else{
			if (last_seen==null||!last_seen.equals(seen)){
				last_seen=seen;
				if (doUpdate){
					try{
						Connection con=getConnection();
						PreparedStatement prep=
							con.prepareStatement("update tbl_users set last_seen=? where user_id=?");
						int index=1;
						if (seen!=null)
							prep.setTimestamp(index++, new Timestamp(seen.getTime()));
						else
							prep.setNull(index++, Types.TIMESTAMP);

						prep.setInt(index, user_id);

						prep.executeUpdate();
						prep.close();
						prep=null;
						con=null;
					}catch(Exception ex){
						ex.printStackTrace();
						dbError = ex.getMessage();
					}
				}
			}
		}
	}
	
	/**
	 * Blank or null input stores null; anything else is stored trimmed. The change test compares
	 * the untrimmed argument, so "golf " against a stored "golf" counts as modified and rewrites
	 * the same trimmed value.
	 */
	public void setInterests(String interests){
		boolean isModified=false;
		if (interests!=null&&interests.trim().length()>0){
			if (this.interests==null|| (!this.interests.equals(interests))){
				isModified=true;
				this.interests=interests.trim();
			}
		}else{
			if (this.interests!=null)
				isModified=true;
			this.interests=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set interests=? where user_id=?");
				int index=1;
				// A cleared value is written as SQL NULL, not as an empty string.
				if (this.interests!=null){
					prep.setString(index++, this.interests);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Same normalisation and write rule as setInterests, applied to the phone column.
	 */
	public void setPhone(String phone){
		boolean isModified=false;
		if (phone!=null&&phone.trim().length()>0){
			if (this.phone==null|| (!this.phone.equals(phone))){
				isModified=true;
				this.phone=phone.trim();
			}
		}else{
			if (this.phone!=null)
				isModified=true;
			this.phone=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set phone=? where user_id=?");
				int index=1;
				if (this.phone!=null){
					prep.setString(index++, this.phone);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}

	/**
	 * No format check is made; any non-blank text is stored trimmed, and blank input writes NULL.
	 */
	public void setEmail(String email){
		boolean isModified=false;
		if (email!=null&&email.trim().length()>0){
			if (this.email==null|| (!this.email.equals(email))){
				isModified=true;
				this.email=email.trim();
			}
		}else{
			if (this.email!=null)
				isModified=true;
			this.email=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set email=? where user_id=?");
				int index=1;
				if (this.email!=null){
					prep.setString(index++, this.email);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Handles are kept as text, so an ICQ number keeps any leading zeros, unlike gcom ids.
	 */
	public void setIcq(String icq){
		boolean isModified=false;
		if (icq!=null&&icq.trim().length()>0){
			if (this.icq==null|| (!this.icq.equals(icq))){
				isModified=true;
				this.icq=icq.trim();
			}
		}else{
			if (this.icq!=null)
				isModified=true;
			this.icq=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set icq=? where user_id=?");
				int index=1;
				if (this.icq!=null){
					prep.setString(index++, this.icq);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Same trim, blank-to-null and change-only write as the other text setters, for the msn
	 * column.
	 */
	public void setMsn(String msn){
		boolean isModified=false;
		if (msn!=null&&msn.trim().length()>0){
			if (this.msn==null|| (!this.msn.equals(msn))){
				isModified=true;
				this.msn=msn.trim();
			}
		}else{
			if (this.msn!=null)
				isModified=true;
			this.msn=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set msn=? where user_id=?");
				int index=1;
				if (this.msn!=null){
					prep.setString(index++, this.msn);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Same pattern as setMsn, for the aol column.
	 */
	public void setAol(String aol){
		boolean isModified=false;
		if (aol!=null&&aol.trim().length()>0){
			if (this.aol==null|| (!this.aol.equals(aol))){
				isModified=true;
				this.aol=aol.trim();
			}
		}else{
			if (this.aol!=null)
				isModified=true;
			this.aol=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set aol=? where user_id=?");
				int index=1;
				if (this.aol!=null){
					prep.setString(index++, this.aol);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Leading zeros are stripped before anything else, so "007" and "7" name the same id, and
	 * "000" turns into blank, which clears gcom_id.
	 */
	public void setGcomID(String gid){
		boolean isModified=false;
		if (gid!=null){
			while (gid.length()>0 && gid.charAt(0)== '0'){
				gid=gid.substring(1);
			}
		}
		if (gid!=null && gid.trim().length()>0){
			if (this.gcom_id==null|| (!this.gcom_id.equals(gid))){
				isModified=true;
				this.gcom_id=gid.trim();
			}
		}else{
			if (this.gcom_id!=null)
				isModified=true;
			this.gcom_id=null;
		}
		if (isModified&&doUpdate){
			try{
				// Before this row takes the id, rows already holding it are deleted, so no other
				// row keeps the same gcom_id. The delete binds gid as stripped of zeros but not
				// trimmed.
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("delete from tbl_users where gcom_id=?");
				prep.setString(1, gid);
				prep.executeUpdate();
				prep.close();
				
				prep=
					con.prepareStatement("update tbl_users set gcom_id=? where user_id=?");
				int index=1;
				if (this.gcom_id!=null){
					prep.setString(index++, this.gcom_id);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Same pattern as the other handle setters, for the yahoo column.
	 */
	public void setYahoo(String yahoo){
		boolean isModified=false;
		if (yahoo!=null&&yahoo.trim().length()>0){
			if (this.yahoo==null|| (!this.yahoo.equals(yahoo))){
				isModified=true;
				this.yahoo=yahoo.trim();
			}
		}else{
			if (this.yahoo!=null)
				isModified=true;
			this.yahoo=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set yahoo=? where user_id=?");
				int index=1;
				if (this.yahoo!=null){
					prep.setString(index++, this.yahoo);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Height is free text; it is trimmed and stored as given, with no unit or range check.
	 */
	public void setHeight(String height){
		boolean isModified=false;
		if (height!=null&&height.trim().length()>0){
			if (this.height==null|| (!this.height.equals(height))){
				isModified=true;
				this.height=height.trim();
			}
		}else{
			if (this.height!=null)
				isModified=true;
			this.height=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set height=? where user_id=?");
				int index=1;
				if (this.height!=null){
					prep.setString(index++, this.height);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Weight is free text like height; blank input writes NULL.
	 */
	public void setWeight(String weight){
		boolean isModified=false;
		if (weight!=null&&weight.trim().length()>0){
			if (this.weight==null|| (!this.weight.equals(weight))){
				isModified=true;
				this.weight=weight.trim();
			}
		}else{
			if (this.weight!=null)
				isModified=true;
			this.weight=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set weight=? where user_id=?");
				int index=1;
				if (this.weight!=null){
					prep.setString(index++, this.weight);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Same trim and blank-to-null rule, for the size column.
	 */
	public void setSize(String size){
		boolean isModified=false;
		if (size!=null&&size.trim().length()>0){
			if (this.size==null|| (!this.size.equals(size))){
				isModified=true;
				this.size=size.trim();
			}
		}else{
			if (this.size!=null)
				isModified=true;
			this.size=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set size=? where user_id=?");
				int index=1;
				if (this.size!=null){
					prep.setString(index++, this.size);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Any int is accepted here; getAge treats values of 1900 or less as unknown and reports 0.
	 */
	public void setYearBorn(int year){
		if (this.year_born!=year){
			this.year_born=year;
			if (doUpdate){
				try{
					Connection con=getConnection();
					PreparedStatement prep=
						con.prepareStatement("update tbl_users set year_born=? where user_id=?");
					int index=1;
					prep.setInt(index++, this.year_born);
					prep.setInt(index, user_id);
					
					prep.executeUpdate();
					prep.close();
					prep=null;
					con=null;
				}catch(Exception ex){
					ex.printStackTrace();
					dbError = ex.getMessage();
				}
			}
		}
	}

	/**
	 * role is stored as a plain int and no range is checked here.
	 */
	public void setRole(int role){
		if (this.role!=role){
			this.role=role;
			if (doUpdate){
				try{
					Connection con=getConnection();
					PreparedStatement prep=
						con.prepareStatement("update tbl_users set role=? where user_id=?");
					int index=1;
					prep.setInt(index++, this.role);
					prep.setInt(index, user_id);
					
					prep.executeUpdate();
					prep.close();
					prep=null;
					con=null;
				}catch(Exception ex){
					ex.printStackTrace();
					dbError = ex.getMessage();
				}
			}
		}
	}
	
	/**
	 * Like setGcomID, taking a nick first deletes every row already using it, then renames this
	 * row. The delete binds the argument as passed, not the trimmed field. The in-memory nick
	 * changes before the database calls, so equals and compareTo see the new nick even if the
	 * write fails.
	 */
	public void setNick(String nick){
		boolean isModified=false;
		if (nick!=null&&nick.trim().length()>0){
			if (this.nick==null|| (!this.nick.equals(nick))){
				isModified=true;
				this.nick=nick.trim();
			}
		}else{
			if (this.nick!=null)
				isModified=true;
			this.nick=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("delete from tbl_users where nick=?");
				prep.setString(1, nick);
				prep.executeUpdate();
				prep.close();
				
				prep=
					con.prepareStatement("update tbl_users set nick=? where user_id=?");
				
				int index=1;
				
				if (this.nick!=null){
					prep.setString(index++, this.nick);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	/**
	 * Same trim, blank-to-null and change-only write as setInterests, for the name column.
	 */
	public void setName(String name){
		boolean isModified=false;
		if (name!=null&&name.trim().length()>0){
			if (this.name==null|| (!this.name.equals(name))){
				isModified=true;
				this.name=name.trim();
			}
		}else{
			if (this.name!=null)
				isModified=true;
			this.name=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set name=? where user_id=?");
				int index=1;
				if (this.name!=null){
					prep.setString(index++, this.name);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	/**
	 * Same pattern, for the location column.
	 */
	public void setLocation(String location){
		boolean isModified=false;
		if (location!=null&&location.trim().length()>0){
			if (this.location==null|| (!this.location.equals(location))){
				isModified=true;
				this.location=location.trim();
			}
		}else{
			if (this.location!=null)
				isModified=true;
			this.location=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set location=? where user_id=?");
				int index=1;
				if (this.location!=null){
					prep.setString(index++, this.location);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	/**
	 * Same pattern, for the ethnicity column.
	 */
	public void setEthnicity(String ethnicity){
		boolean isModified=false;
		if (ethnicity!=null&&ethnicity.trim().length()>0){
			if (this.ethnicity==null|| (!this.ethnicity.equals(ethnicity))){
				isModified=true;
				this.ethnicity=ethnicity.trim();
			}
		}else{
			if (this.ethnicity!=null)
				isModified=true;
			this.ethnicity=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set ethnicity=? where user_id=?");
				int index=1;
				if (this.ethnicity!=null){
					prep.setString(index++, this.ethnicity);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	/**
	 * Same pattern, for the occupation column.
	 */
	public void setOccupation(String occupation){
		boolean isModified=false;
		if (occupation!=null&&occupation.trim().length()>0){
			if (this.occupation==null|| (!this.occupation.equals(occupation))){
				isModified=true;
				this.occupation=occupation.trim();
			}
		}else{
			if (this.occupation!=null)
				isModified=true;
			this.occupation=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set occupation=? where user_id=?");
				int index=1;
				if (this.occupation!=null){
					prep.setString(index++, this.occupation);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}
	
	
	/**
	 * Calls setImage only when the image name differs, and setBio when there is no display bio
	 * yet, when info is null, or when info differs from the stored raw text. Each of those setters
	 * then does its own database write.
	 */
	public void setUserInfo(String image, String info){
		boolean changed = false;
		if (this.image==null||!this.image.equals(image)){
			setImage(image);
			changed=true;
		}
		if (this.bio==null|| info==null|| (!info.equals(this.rawBio))){
			setBio(info);
			changed=true;
		}
	}
	
	
	
	public BufferedImage getIcon() {
		return icon;
	}

	/**
	 * Same trim and blank-to-null handling as the profile setters, for the comment column; store
	 * and create also write it.
	 */
	public void setComment(String comment) {
		boolean isModified=false;
		if (comment!=null&&comment.trim().length()>0){
			if (this.comment==null|| (!this.comment.equals(comment))){
				isModified=true;
				this.comment=comment.trim();
			}
		}else{
			if (this.comment!=null)
				isModified=true;
			this.comment=null;
		}
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set comment=? where user_id=?");
				int index=1;
				if (this.comment!=null){
					prep.setString(index++, this.comment);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				
				prep.executeUpdate();
				prep.close();
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
		}
	}

	/**
	 * Nick alone, or with the channel number appended when it exceeds 1: nick "bob" with
	 * channelNumber 3 gives "bob (3)".
	 */
	public String toString() {
		return nick + (this.channelNumber>1?" ("+channelNumber+")":"");
	}

	
	public boolean isGcccUser(){
		return isGccc;
	}
	
	/**
	 * With this off, setters change only the object, and store can then write all the fields in
	 * one statement.
	 */
	public void setUpdate(boolean up){
		doUpdate=up;
	}

	/**
	 * The next setBio with a non-null bio overwrites this flag.
	 */
	public void setGcccUser(boolean gccc){
		isGccc=gccc;
	}
	
	
	public boolean isOnline(){
		return isOnline;
	}
	
	/**
	 * Matches on nick alone: against a User it compares the two nicks, and against any other
	 * object it compares with that object's toString, so a User equals the plain String of its
	 * nick. Unlike compareTo, the comparison is case-sensitive.
	 */
	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof User)
				return nick.equals(((User)obj).getNick());
			else
				return nick.equals(obj.toString());
		}
		return false;
	}
	
	/**
	 * Unlike the other text setters, the cached icon is cleared only inside the write branch, so
	 * it is dropped when a changed name is written and kept when doUpdate is off.
	 */
	public void setImage(String image) {
		boolean isModified=false;
		if (image!=null && image.trim().length()>0){
			if (this.image==null || !this.image.equals(image)){
				this.image=image.trim();
				isModified=true;
			}
		}else{
			if (this.image!=null)
				isModified=true;
			this.image=null;
		}
		
		if (isModified&&doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set image_name=? where user_id=?");
				int index=1;
				if (this.image!=null){
					prep.setString(index++, this.image);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
			
				prep.executeUpdate();
				prep.close();
				
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
			// With the icon gone, store writes a null blob until a new picture is loaded.
			icon = null;
		}
		
	}
	
	/**
	 * There is no change check here: with doUpdate on, every call rewrites the bio column,
	 * including calls made through setUserInfo.
	 */
	public void setBio(String bio) {
		rawBio = bio;
		// On null input rawBio becomes null, while isGccc and tidyRawBio keep their previous
		// values.
		if (bio!=null){
			// A bio starting with character 2 marks a Gccc user, and character 1 anywhere becomes
			// a space. Example: character 2, then "hi", then character 1, then "there" gives
			// tidyRawBio "hi there" with isGccc true.
			isGccc=bio.startsWith(Character.toString((char)2));
			bio = bio.replace((char)1,' ');
			tidyRawBio = bio;
			if(isGccc)
				tidyRawBio = tidyRawBio.substring(1);
		}
		
		// Splitting on the tokenizer's default whitespace and rejoining with single spaces
		// collapses runs of spaces, tabs and line breaks, so "a  b\n c" becomes "a b c". A null
		// bio makes the tokenizer throw, and the catch leaves an empty display bio.
		try{
			StringTokenizer st 	 = new StringTokenizer( bio );
			StringBuffer    sBuff = new StringBuffer();
			while( st.hasMoreTokens() ) {
				sBuff.append(st.nextToken()+" ");
			}
			this.bio=sBuff.toString().trim();
		}catch(Exception ex){this.bio="";}
		
		if(doUpdate){
			try{
				Connection con=getConnection();
				PreparedStatement prep=
					con.prepareStatement("update tbl_users set bio=? where user_id=?");
				int index=1;
				// The column gets rawBio, the untouched input, so the marker characters survive a
				// round trip through restore, which re-derives the other forms.
				if (rawBio!=null){
					prep.setString(index++, rawBio);
				}else{
					prep.setNull(index++, Types.CHAR);
				}
				prep.setInt(index, user_id);
				prep.executeUpdate();
				prep.close();
				
				prep=null;
				con=null;
			}catch(Exception ex){
				ex.printStackTrace();
				dbError = ex.getMessage();
			}
			
		}
	}


	/**
	 * Rewrites every listed column for this user_id in one statement, whatever doUpdate is. It
	 * returns false without touching the database while user_id is negative, that is, before
	 * create or restore has assigned one. The allowed and date_created columns are not part of
	 * this statement.
	 */
	public boolean store() {
		boolean success = true;
		if (user_id<0){
			return false;
		}
		try {
			Connection con = getConnection();
			PreparedStatement prep = con.prepareStatement(
					"update tbl_users set "
					+ "nick=?, gcom_id=?, valid=?, name=?, location=?, ethnicity=?, occupation=?,"
					+ "height=?, weight=?, size=?, year_born=?, role=?, interests=?, comment=?, "
					+ "phone=?, email=?, icq=?, msn=?, aol=?, yahoo=?, bio=?, "
					+ "channel=?, image_name=?, image=?, last_seen=?, blocked=?, friend=?, reported=? "
					+"where user_id=?"
			);			
    		// Placeholders are filled strictly in column order: 28 SET values, then user_id as the
    		// 29th. A column added to the statement needs its bind at the same position.
    		int index=1;
    		prep.setString(index++, nick);
    		
    		if (gcom_id!=null){
    			prep.setString(index++, gcom_id);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		prep.setBoolean(index++, valid);


    		if (name!=null){
    			prep.setString(index++, name);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (location!=null){
    			prep.setString(index++, location);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (ethnicity!=null){
    			prep.setString(index++, ethnicity);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (occupation!=null){
    			prep.setString(index++, occupation);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (height!=null){
    			prep.setString(index++, height);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (weight!=null){
    			prep.setString(index++, weight);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (size!=null){
    			prep.setString(index++, size);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		prep.setInt(index++, year_born);
    		prep.setInt(index++, role);
    		
    		if (interests!=null){
    			prep.setString(index++, interests);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}

    		if (comment!=null){
    			prep.setString(index++, comment);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (phone!=null){
    			prep.setString(index++, phone);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}

    		if (email!=null){
    			prep.setString(index++, email);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (icq!=null){
    			prep.setString(index++, icq);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (msn!=null){
    			prep.setString(index++, msn);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (aol!=null){
    			prep.setString(index++, aol);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (yahoo!=null){
    			prep.setString(index++, yahoo);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (rawBio!=null){
    			prep.setString(index++, rawBio);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		// channel is written as NULL here.
    		prep.setNull(index++, Types.CHAR);
    		
    		
    		if (image!=null){
    			prep.setString(index++, image);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		// The cached icon is re-encoded as JPEG for the image blob; when no icon is loaded the
    		// blob is set to NULL.
    		if (icon != null){
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			ImageIO.write(icon, "jpg", out);
    			prep.setBytes(index++, out.toByteArray());
    		}else{
    			prep.setNull(index++, Types.BLOB);
    		}
    				
    		if (last_seen!=null){
    			prep.setTimestamp(index++, new Timestamp(last_seen.getTime()) );
    		}else{
    			prep.setNull(index++, Types.TIMESTAMP);
    		}
    		prep.setBoolean(index++, blocked); // blocked
    		prep.setBoolean(index++, friend); // friend
    		logger.log(Level.INFO, nick+" writing to new database isFriend: "+ friend);
    		prep.setBoolean(index++, reported); 
    		prep.setInt(index, user_id);
    		
    		prep.executeUpdate();
    		prep.close();
    		prep=null;
    		con=null;
    		
		}catch(Exception ex){
			ex.printStackTrace();
			dbError = ex.getMessage();
			success=false;
		}
		return success;
	}
	
	
	
	/**
	 * Looks the row up by user_id when one is known, otherwise by gcom_id, otherwise by nick, and
	 * loads the first row that matches. Returns false when no row matches or on any database
	 * error. With no key set, no statement is prepared, so the query call throws into the catch
	 * and the result is false.
	 */
	public boolean restore() {
		try{
			Connection con=getConnection();
			PreparedStatement prep=null;
			if (user_id>=0){
				// user_id is an int, so it is concatenated straight into the query text.
				prep=con.prepareStatement("select * from tbl_users where user_id="+user_id);
			}else{
				if (gcom_id!=null){
					prep=con.prepareStatement("select * from tbl_users where gcom_id=?");
					prep.setString(1, gcom_id);
				}else if (nick!=null){
					prep=con.prepareStatement("select * from tbl_users where nick=?");
					prep.setString(1, nick);
				}
			}
			ResultSet rs=prep.executeQuery();
			if (rs.next()){
				// Updates are off while loading, so the setters below only normalise values into
				// fields. Both the success path and the fall-through after a miss or an exception
				// turn doUpdate back on.
				doUpdate=false;
				user_id = rs.getInt("user_id");
				// nick, valid and gcom_id are assigned directly, so a gcom_id read here keeps any
				// leading zeros and nick is not trimmed.
				nick  = rs.getString("nick");
				valid = rs.getBoolean("valid");
				gcom_id = rs.getString("gcom_id");
				setName( rs.getString("name"));
				setLocation( rs.getString("location"));
				setEthnicity( rs.getString("ethnicity"));
				setOccupation( rs.getString("occupation"));
				setHeight( rs.getString("height"));
				setWeight( rs.getString("weight"));
				setSize( rs.getString("size"));
				// year_born and role are assigned directly, bypassing their setters.
				year_born = rs.getInt("year_born");
				role = rs.getInt("role");
				setInterests(rs.getString("interests"));
				setComment(rs.getString("comment"));
				setPhone(rs.getString("phone"));
				setEmail(rs.getString("email"));
				setIcq(rs.getString("icq"));
				setMsn(rs.getString("msn"));
				setAol(rs.getString("aol"));
				setYahoo(rs.getString("yahoo"));
				// setBio re-derives isGccc, tidyRawBio and the display bio from the stored raw
				// text.
				setBio(rs.getString("bio"));
				String channel = rs.getString("channel");
				String image_name = rs.getString("image_name");
				try{
					byte[] image_object = rs.getBytes("image");
	
					// The blob is decoded only when image_name is present. The loaded name becomes
					// image unless the two already match, in which case only the icon is
					// refreshed. A decoding exception is printed and leaves icon as it was.
					if (image_object!=null){
						try{
							if (image==null&&image_name!=null){
								image=image_name;
								icon = javax.imageio.ImageIO.read(new ByteArrayInputStream(image_object));
							}else if (image_name!=null&&image!=null&&image.equals(image_name)){
								icon = javax.imageio.ImageIO.read(new ByteArrayInputStream(image_object));
							}else if (image_name!=null){
								image = image_name;
								icon = javax.imageio.ImageIO.read(new ByteArrayInputStream(image_object));
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				// For a SQL NULL last_seen, getTimestamp returns null; the exception from getTime
				// is swallowed and last_seen keeps its previous value.
				try{
					setLastSeen(new Date(rs.getTimestamp("last_seen").getTime()));
				}catch(Exception ex){}
				
				// The flags are assigned directly, so blocked and friend come back exactly as
				// stored, without the exclusion logic in their setters.
				blocked  = rs.getBoolean("blocked");
				friend   = rs.getBoolean("friend");
				reported = rs.getBoolean("reported");
				allowed  = rs.getBoolean("allowed");


				// The Timestamp is kept as the Date field as is; setDateCreated is not involved.
				date_created = rs.getTimestamp("date_created");
				
				rs.close();
				prep.close();
				doUpdate=true;
				con.close();
				rs=null;
				prep=null;
				con=null;
				
				return true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			dbError = ex.getMessage();
		}
		doUpdate=true;
		return false;
	}

	
	
	
	/**
	 * Returns true whenever the delete statement runs, whether or not a row matched; the in-memory
	 * fields, user_id included, are left unchanged.
	 */
	public boolean remove() {
		try {
			Connection con = getConnection();
			Statement stmt= con.createStatement();
			stmt.executeUpdate( "delete from tbl_users where user_id="+user_id );
			stmt.close();
			con.close();
			stmt=null;
			con=null;
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			dbError = ex.getMessage();
		}
		return false;
	}

	/**
	 * Inserts the current field values as a new row, with channel and the image blob left NULL.
	 * Unlike store, it also writes allowed, and it binds valid as 1 or 0. user_id is not part of
	 * the insert; it is read back afterwards.
	 */
	public boolean create() {
		try {
			Connection con = getConnection();
    		PreparedStatement prep = con.prepareStatement("insert into tbl_users (nick, gcom_id, valid, "+
    			"name, location, ethnicity, occupation, height, weight, size, "+
    			"year_born, role, interests, comment,"+
    			"phone, email, icq, msn, aol, yahoo, "+ 
    			"bio,channel, image_name, image, last_seen, blocked, friend, reported, allowed) "+
    			"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    		
    		
    		int index=1;
    		prep.setString(index++, nick);
    		
    		if (gcom_id!=null){
    			prep.setString(index++, gcom_id);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		prep.setInt(index++, (valid ? 1:0));

    		
    		if (name!=null){
    			prep.setString(index++, name);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (location!=null){
    			prep.setString(index++, location);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (ethnicity!=null){
    			prep.setString(index++, ethnicity);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (occupation!=null){
    			prep.setString(index++, occupation);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (height!=null){
    			prep.setString(index++, height);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (weight!=null){
    			prep.setString(index++, weight);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (size!=null){
    			prep.setString(index++, size);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		prep.setInt(index++, year_born);
    		prep.setInt(index++, role);
    		
    		if (interests!=null){
    			prep.setString(index++, interests);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (comment!=null){
    			prep.setString(index++, comment);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (phone!=null){
    			prep.setString(index++, phone);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}

    		if (email!=null){
    			prep.setString(index++, email);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (icq!=null){
    			prep.setString(index++, icq);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (msn!=null){
    			prep.setString(index++, msn);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (aol!=null){
    			prep.setString(index++, aol);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (yahoo!=null){
    			prep.setString(index++, yahoo);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		if (rawBio!=null){
    			prep.setString(index++, rawBio);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		prep.setNull(index++, Types.CHAR);
    		
    		
    		if (image!=null){
    			prep.setString(index++, image);
    		}else{
    			prep.setNull(index++, Types.CHAR);
    		}
    		
    		
    		// The icon is not written on insert; a later store call sends it, since store encodes
    		// the icon when one is loaded.
    		prep.setNull(index++, Types.BLOB);
    		
    		
    		
    		if (last_seen!=null){
    			prep.setTimestamp(index++, new Timestamp(last_seen.getTime()) );
    		}else{
    			prep.setNull(index++, Types.TIMESTAMP);
    		}
    		prep.setBoolean(index++, blocked); // blocked
    		prep.setBoolean(index++, friend); // friend
    		prep.setBoolean(index++, reported); // reported
    		prep.setBoolean(index++, allowed); // allowed
    		prep.executeUpdate();
    		prep.close();
    		prep=null;
    		
    		Statement stmt=con.createStatement();
    		// Takes the largest user_id in the table as this row's id; if the query returns no
    		// row, user_id keeps its previous value.
    		ResultSet rs=stmt.executeQuery("select MAX(user_id) from tbl_users");

    		if (rs.next()){
    			user_id = rs.getInt(1);
    		}
			rs.close();
    		stmt.close();
    		// Switches immediate writes back on, so setters called after a successful create
    		// update the new row.
    		doUpdate=true;
    		stmt=null;
    		con=null;
    		// The log pairs the id given to the int constructor with the id the insert produced.
    		System.out.println("user created: " +nick+" oldID: "+ old_id+" newID: "+ user_id);
    		logger.log(Level.INFO, "user created: " +nick+" oldID: "+ old_id+" newID: "+ user_id);
    		return true;
		}catch(Exception ex){
			// On failure user_id is unchanged, so store still refuses to run when it was negative,
			// and false is returned after logging.
			ex.printStackTrace();
			dbError = ex.getMessage();
			System.out.println("user: "+ nick);
			logger.log(Level.INFO, "error inserting user "+nick, ex);
		}
		return false;
	}



}

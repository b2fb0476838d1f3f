/*
 * Serializable record of one user account, holding a numeric id, a name, a password, a state
 * string, an active flag and an integer permission level. Only the permission and the active flag
 * can change after construction.
 */
package com.bp.gccc;

import java.io.Serializable;

public class VACUser implements Serializable {

	private int userID;
	private String userName;
	private String password;
	private String state;
	private int permission;
	private boolean isActive;
	
	/** Creates a new instance of VACUser */
	public VACUser(int userID, String userName, String password, String state, boolean isActive, int permission) {
		this.userID = userID;
		this.userName = userName;
		this.password = password;
		this.state = state;
		// The constructor takes isActive before permission, which is the reverse of the field
		// order above, so callers must pass them in that order.
		this.isActive = isActive;
		this.permission = permission;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getState() {
		return state;
	}
	
	public int getPermission() {
		return permission;
	}
	
	public int getUserID() {
		return userID;
	}
	
	public boolean isActive() {
		return isActive;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
}

/*
 * Base for persisted objects: subclasses report store, restore, remove and create as booleans and
 * reach the new database through the shared ConnectionManager.
 */
package com.bp.gccc.optimizer;

import java.sql.Connection;

public abstract class DBObject {
	
	protected String dbError;
	private ConnectionManager mgr;
	
	public abstract boolean store();
	public abstract boolean restore();
	public abstract boolean remove();
	public abstract boolean create();
	
	public DBObject(ConnectionManager mgr){
		this.mgr = mgr;
	}
	
	public String getDbError() { return dbError; }
	
		
	public Connection getConnection(){
			try {
				return mgr.getConnection();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
	}
	
} //end class

package com.bp.gccc.optimizer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Lazily opens and caches two JDBC connections for one profile directory: a Derby database (old)
 * and an HSQLDB file database (new). Paths are relative to the working directory.
 */
public class ConnectionManager {
	
	private String profile;
	private Connection con = null;
	private Connection oldCon = null;

	public ConnectionManager(String profile){
		this.profile = profile;
	}
	
	public Connection getOldConnection() throws Exception {
		
		// The first successful call caches the connection, and later calls return the same one. If
		// the call fails, nothing is cached, so the next call tries again.
		if(oldCon == null){
		
			// Load the Derby embedded JDBC driver
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
	
			// Open the existing Derby database under the profile directory
			// (relative to the current working directory)
			String connectString = "jdbc:derby:"+profile+"/database;create=false";
			
			oldCon = DriverManager.getConnection(connectString);
			System.out.println("connected to old database");
		}
		
		return oldCon;
	}
	
	
	/**
	 * The HSQLDB connection is opened once and shared by every caller, including LocalDBManager
	 * and each DBObject.
	 */
	public Connection getConnection() throws Exception {
		
		if(con == null){
		
			// Load the HSQLDB JDBC driver
			Class.forName("org.hsqldb.jdbcDriver");
	
			// Connect to the file database under the profile directory
			// (relative to the current working directory)
			String connectString = "jdbc:hsqldb:file:"+profile+"/db/gccc";
			
			con = DriverManager.getConnection(connectString);
		}
		
		return con;
	}
	
	/**
	 * Derby reports a completed system-wide shutdown by throwing an SQLException. That is why the
	 * SQLException branch also prints a shutdown message.
	 */
	public void closeOldDatabase(){
		//close derby
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");		
			String connectString = "jdbc:derby:;shutdown=true";
			
			DriverManager.getConnection(connectString);
			System.out.println("derby shutdown");
		} catch (SQLException se) {
			System.out.println("derby shutdown!");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("JDBC driver not found for DERBY");
		}

	}
	
	public void closeDatabases(){
			
		//close derby
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");		
			String connectString = "jdbc:derby:;shutdown=true";
			
			DriverManager.getConnection(connectString);
			System.out.println("derby shutdown");
		} catch (SQLException se) {
			System.out.println("derby shutdown!");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("JDBC driver not found for DERBY");
		}
		
		//close hsqldb
		try {
			// If getConnection was never called, con is null here. The NullPointerException is
			// caught below and logged like any other failure.
			con.createStatement().executeUpdate("SHUTDOWN");
			System.out.println("hsqldb shutdown");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("could not connect to hsqldb");
		}
		
	}

}

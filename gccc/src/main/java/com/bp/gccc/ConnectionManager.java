/*
 * Opens JDBC connections to an embedded HSQLDB file database under the profile folder. The driver
 * class is loaded once, when the class is first used. Each getConnection call opens a new
 * connection and, on failure, prints the error and returns null.
 */
package com.bp.gccc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager
{

  static
  {
    try
    {
      Class.forName("org.hsqldb.jdbcDriver");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static Connection getConnection()
  {
    Connection con = null;
    try
    {
      // With profileLocation /home/u/.gccc this gives jdbc:hsqldb:file:/home/u/.gccc/db/gccc.
      String connectString = "jdbc:hsqldb:file:" + VariableStore.profileLocation + "/db/gccc";

      con = DriverManager.getConnection(connectString);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      System.out.println("could not connect: " + e.getMessage());
    }

    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("JDBC driver not found for HSQLDB");
    }

    // Null after any failure, so callers must check for it before use.
    return con;
  }
}

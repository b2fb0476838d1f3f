package com.bp.gccc;

import java.sql.Connection;

/**
 * Abstract parent class for the database objects.
 */
public abstract class DBObject
{
    protected String dbError;

    public DBObject()
    {

    }

    public abstract boolean store();
    public abstract boolean restore();
    public abstract boolean remove();
    public abstract boolean create();

    public String getDbError()
    {
        return dbError;
    }

    /**
     * Get a connection to the database.
     *
     * @return a database connection.
     */
    public Connection getConnection()
    {
        try
        {
            return ConnectionManager.getConnection();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}

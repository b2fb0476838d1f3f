package com.bp.gccc;

import java.io.Serializable;
import java.util.Date;

/**
 * class to store the chat report for a private chat<br>
 * it contains all information necessary to create an abuse report for the user
 */
public class PrivateReport implements Serializable
{
    /** reported user */
    private String user;
    /** comments containing user infos */
    private String comments;
    /** date of reported events */
    private Date start, end;
    /** chat log until reported events */
    private String log;
    /** reason ID for this report */
    private int reasonID;

    /**
     * constructor
     * 
     * @param user
     *            reported user
     * @param start
     *            event start date
     */
    public PrivateReport(final String user, final Date start, final Date end,
            final String comments, final String log, final int reasonID)
    {
        this.user = user;
        this.start = start;
        this.end = end;
        this.comments = comments;
        this.log = log;
        this.reasonID = reasonID;
    }

    /**
     * returns the reported user
     * 
     * @return reported user
     */
    public String getUser()
    {
        return user;
    }

    /**
     * returns the user info comments
     * 
     * @return comments string or null
     */
    public String getComments()
    {
        return comments;
    }

    /**
     * returns the chat log for this report
     * 
     * @return chat log string or null
     */
    public String getLog()
    {
        return log;
    }

    /**
     * returns the event start date
     * 
     * @return start date
     */
    public Date getStart()
    {
        return start;
    }

    /**
     * returns the event end date
     * 
     * @return end date or null
     */
    public Date getEnd()
    {
        return end;
    }

    /**
     * returns the reason ID for this report
     * 
     * @return reason ID
     */
    public int getReasonID()
    {
        return reasonID;
    }

    /**
     * sets the event end date
     * 
     * @param end
     *            event end date
     */
    public void setEnd(final Date end)
    {
        this.end = end;
    }

    /**
     * appends comments to this report
     * 
     * @param comments
     *            additional comments to be appended
     */
    public void appendComments(final String comments)
    {
        // Appending null to existing text adds the literal "null".
        if (this.comments == null)
        {
            this.comments = comments;
        } else
        {
            // Additions are separated by a blank line; a null or first value is taken as is,
            // without a separator.
            this.comments += "\n\n" + comments;
        }
    }

    /**
     * appends chat log to this report
     * 
     * @param log
     *            additional chat log to be appended
     */
    public void appendLog(final String log)
    {
        if (this.log == null)
        {
            this.log = log;
        } else
        {
            this.log += "\n\n" + log;
        }
    }
}

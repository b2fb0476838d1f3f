/*
 * Holds a bio entry: a numeric id, an active flag that setActive can change later, and a
 * description, which toString returns so lists show the text.
 */
package com.bp.gccc;

public class Bio
{
	private int id;
	private boolean isActive;
	private String description;
	
	public Bio(int id, boolean isActive, String description)
	{
		this.id = id;
		this.isActive = isActive;
		this.description = description;
	}
	
	public int getID()
	{
		return id;
	}
	
	public boolean isActive()
	{
		return isActive;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String toString()
	{
		return description;
	}

  public void setActive(boolean isActive)
  {
    this.isActive = isActive;
  }

}

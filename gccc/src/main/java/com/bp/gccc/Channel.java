/*
 * Serializable channel value with a short name, id, optional full name, assigned id and favourite
 * flag. Identity comes from the id alone, while name and full name only shape what toString and
 * getFullName show.
 */
package com.bp.gccc;

import java.io.Serializable;

/**
 * Represents a channel.
 */

public class Channel
    implements Serializable
{
  private String name;
  private String fullName;
  private String id;
  private String assignedID;
  private boolean isFavourite = false;

  public Channel(String name, String id)
  {
    this.name = name;
    this.id = id;
  }

  /**
   * Compares ids only, with two null ids counting as equal; the argument is cast to Channel
   * without a check.
   */
  public boolean equals(Object o)
  {
    String otherID = ( (Channel) o).getID();
    if (id == null ? otherID == null : id.equals(otherID)) {
      return true;
    }
    else {
      return false;
    }
  }

  public String getID()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    // Favourites display as name and full name joined by " - "; other channels show only the name.
    if (isFavourite) {
      return name + " - " + fullName;
    }
    else {
      return name;
    }
  }

  public String getFullName()
  {
    // Channels without a full name are reported as member created rooms.
    if (fullName == null) {
      return name + " (Member created room)";
    }
    else {
      return fullName;
    }
  }

  public void setAssignedID(String assignedID)
  {
    this.assignedID = assignedID;
  }

  public String getAssignedID()
  {
    return assignedID;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setFullName(String fullName)
  {
    this.fullName = fullName;
  }

  public Channel getCopy()
  {
    // The copy keeps name, id and full name, but starts with no assigned id and is not a
    // favourite.
    Channel c = new Channel(name, id);
    c.setFullName(fullName);
    return c;
  }

  public void setFavourite(boolean isFavourite)
  {
    this.isFavourite = isFavourite;
  }

  public boolean isFavourite()
  {
    return isFavourite;
  }

}

/*
 * Holds one statement record: a numeric id and type, plus a description and the statement text.
 * The id is fixed once the object is constructed, while the type, description and statement can be
 * replaced through the setters.
 */
package com.bp.gccc;

public class VACStatement {

	private int id;
	private int type;
	private String description;
	private String statement;
	
	/** Creates a new instance of VACStatement */
	public VACStatement(int id, int type, String description, String statement) {
		this.id = id;
		this.type = type;
		this.description = description;
		this.statement = statement;
	}
	
	public int getID() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getStatement() {
		return statement;
	}
	
	/**
	 * Returns only the description, so anything that shows this object by its string form shows
	 * the description and not the statement.
	 */
	public String toString() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public void setType(int type) {
		this.type = type;
	}
}

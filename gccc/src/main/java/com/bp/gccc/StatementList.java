/*
 * Holds a KeyValue type and, in the order they were added, the VACStatement entries for it;
 * getList returns the live list, and toString shows the type.
 */
package com.bp.gccc;

public class StatementList
{
	private KeyValue type;
	private java.util.ArrayList list;
	
	public StatementList(KeyValue type)
	{
		this.type = type;
		list = new java.util.ArrayList();
	}
	
	public KeyValue getType()
	{
		return type;
	}
	
	public String toString()
	{
		return type.toString();
	}
	
	public java.util.ArrayList getList()
	{
		return list;
	}
	
	public void addStatement(VACStatement stmt)
	{
		list.add(stmt);
	}
}

package com.bp.gccc;

/**
 * A key with a display text, for combo boxes and lists: toString gives the value.
 */
public class KeyValue
{
	private Object key;
	private String value;

	public KeyValue(Object key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public Object getKey()
	{
		return key;
	}

	/**
	 * Returning the value makes Swing lists and combo boxes show it, while getKey holds the
	 * identity.
	 */
	public String toString()
	{
		return value;
	}
}

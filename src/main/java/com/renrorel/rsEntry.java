/*
 * A string-keyed attribute map; getString gives null for an absent key and toString otherwise.
 */
package com.renrorel;

import java.util.HashMap;

public class rsEntry extends HashMap<String, Object>
{
	public String getString (String name)
	{
		Object value = get (name);

		return ((value == null) ? null : value.toString ());
	}

	public void setAttribute (String name, Object value)
	{
		put (name, value);
	}
}

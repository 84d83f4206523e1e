/*
 * Lets scripts load connectors through a bean named system. Each setting comes from the static
 * config, which rsMain.start fills.
 */
package com.renrorel.function;

import java.util.Properties;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

public class systemFunctions
{
	public static Properties config = new Properties ();

	public static void declareUserFunctions (BSFManager bsf) throws BSFException
	{
		bsf.declareBean ("system", new systemFunctions (), systemFunctions.class);
	}

	public static Object loadConnector (String name) throws Exception
	{
		String className = config.getProperty (name + ".class");

		if (className == null)
			throw (new Exception ("Connector not defined: " + name));

		Properties params = new Properties ();

		// Keys lose the connector-name prefix: for name ldap, ldap.ldapUrl becomes ldapUrl.
		for (String key : config.stringPropertyNames ())
			if (key.startsWith (name + "."))
				params.setProperty (key.substring (name.length () + 1), config.getProperty (key));

		// The named class needs a public constructor taking Properties.
		return (Class.forName (className).getConstructor (Properties.class).newInstance (params));
	}
}

/*
 * Loads the properties file named by the first argument and starts an LDAP listener thread with
 * it. On JVM shutdown the listener is stopped. start shares one config object with
 * systemFunctions, with the listener's parameters and with its script beans. startAL runs a named
 * JavaScript assembly line taken from that config.
 */
package com.renrorel;

import com.renrorel.function.systemFunctions;
import com.renrorel.trigger.rstLDAPListener;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.bsf.BSFManager;

public class rsMain
{
	private Properties config;

	public static void main (String args[]) throws Exception
	{
		Properties config = new Properties ();

		try (FileInputStream in = new FileInputStream (args[0]))
		{
			config.load (in);
		}

		rstLDAPListener task = start (config);

		// The hook asks the task to stop and then waits for the thread to end, so shutdown does
		// not cut it off mid-event.
		Runtime.getRuntime ().addShutdownHook (new Thread (() ->
		{
			task.terminate ();

			try
			{
				task.join ();
			}
			catch (InterruptedException e)
			{
			}
		}));
	}

	public static rstLDAPListener start (Properties config) throws Exception
	{
		systemFunctions.config = config;

		rsMain main = new rsMain ();
		rstLDAPListener task = new rstLDAPListener ();

		main.config = config;

		// Defaults from getParameters go in first, so that putAll lets config values override
		// them.
		for (String[] param : task.getParameters ())
			task.params.setProperty (param[0], param[1]);

		task.params.putAll (config);
		task.parent = main;
		task.declareBean ("main", main);
		task.declareBean ("config", config);
		task.start ();

		return (task);
	}

	public void logmsg (String msg)
	{
		System.out.println (msg);
	}

	public void startAL (String name, Object work) throws Exception
	{
		String script = config.getProperty (name + ".script");

		if (script == null)
			throw (new Exception ("Assembly line not defined: " + name));

		BSFManager bsf = new BSFManager ();

		bsf.declareBean ("main", this, rsMain.class);
		bsf.declareBean ("config", config, Properties.class);
		// work must be non-null, since its runtime class is taken here.
		bsf.declareBean ("work", work, work.getClass ());
		bsf.exec ("javascript", name, 0, 0, script);
	}
}

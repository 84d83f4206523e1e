/*
 * Listens for LDAP directory changes and passes each one to user script or to an assembly line.
 * run declares the task bean and runs the configured script. initListener then loads the named
 * LDAP connector and registers this object on its search base with the connector's filter and
 * scope. Directory events arrive on the listener callbacks, which convert bindings to entries
 * through the connector and hand them to callEventFunction, while run's loop calls idleproc every
 * idleInterval seconds. terminate sets a flag that ends the loop, after which the contexts are
 * closed and the beans undeclared.
 */
package com.renrorel.trigger;

import com.renrorel.connector.rscLdap;
import com.renrorel.function.systemFunctions;

import java.io.IOException;

import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;
import javax.naming.ldap.InitialLdapContext;

public class rstLDAPListener extends rstBaseClass implements NamespaceChangeListener, ObjectChangeListener
{
	private final String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";

	private int childCounter = 0;

	private String id = "LDAP Listener";

	private InitialLdapContext ctx;

	private EventDirContext evt;

	private rscLdap conn;

	/**
	 * Volatile because terminate may be called from a thread other than the one running the idle
	 * loop in run.
	 */
	private volatile boolean exitRequested = false;

	/**
	 * Default parameter values; the default script defines functions whose names match those
	 * passed to callEventFunction.
	 */
	private String[][] parameters = new String[][] {
		{"script", "\ntask.logmsg (\"LDAP Listener Started\");\n\nfunction idleproc ()\n{\n\ttask.logmsg (\"IDLE \" + task.getParam(\"idleInterval\") + \" seconds\");\n}\n\nfunction objAdded (entry)\n{\n\ttask.logmsg (\"Added: \" + entry.getString(\"$dn\"));\n\tentry.setAttribute (\"RENROREL\", \"ADD\");\n}\n\nfunction objRemoved (entry)\n{\n\ttask.logmsg (\"Removed: \" + entry.getString(\"$dn\"));\n\tmain.logmsg (\"Removed entry: \" + entry.getString(\"$dn\"));\n}\n\nfunction objRenamed (oldentry, newentry)\n{\n\ttask.logmsg (\"Renamed: \" + oldentry.getString(\"$dn\"));\n}\n\nfunction objModified (entry)\n{\n\ttask.logmsg (\"Modified: \" + entry.getString(\"$dn\"));\n}\n\nfunction handleError (err)\n{\n\ttask.logmsg (\"ERROR: \" + err);\n}"},
		{"scriptEngine", "JavaScript"},
		{"ldapConnector", "Global Connector Name"}
	};

	public String[][] getParameters ()
	{
		return (parameters);
	}

	public rstLDAPListener() throws IOException
	{
		super();

		openLogfile();
	}

	public void run ()
	{
		Exception caughtEx = null;

		threadStarted(this, null);

		try
		{
			systemFunctions.declareUserFunctions(bsf);
			declareBean ("task", this);

			// The script runs before the listener is registered, so its functions exist before any
			// event is delivered.
			execScript ();

			initListener ();

			int idleInterval = 10;

			// A missing or non-numeric idleInterval keeps the default, and values below 1 are
			// reset too, so "abc" or "0" both give 10 seconds, while "30" gives a 30000 ms sleep.
			try
			{
				String idleStr = getParam ("idleInterval");
				idleInterval = Integer.parseInt(idleStr);
			}
			catch (Exception x)
			{
			}

			if (idleInterval < 1)
				idleInterval = 10;

			while (true)
			{
				// Sleep for idleInterval seconds before calling idle procedure...
				Thread.sleep (idleInterval * 1000);

				// The flag is checked only after each sleep, so stopping can take up to
				// idleInterval seconds.
				if (exitRequested)
					break;

				try
				{
					// Null arguments make callEventFunction call the script function directly,
					// skipping the onEvent choice.
					callEventFunction ("idleproc", null);
				}
				catch (Exception e)
				{
					System.err.println (e);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("ERROR: " + e.toString());
			caughtEx = e;
		}
	
		try
		{
			ctx.close ();
			evt.close ();
		}
		catch (Exception e)
		{
		}

		undeclareBean("task");
		undeclareBean("main");
		undeclareBean("config");

		// caughtEx stays null when the loop ended through terminate.
		threadStopped(this, null, caughtEx);
	}

	public void initListener () throws Exception
	{
		String connName = getParam ("ldapConnector");
		String baseDN = "";

		if (connName == null)
			throw (new Exception ("No 'ldapConnector' parameter specified"));

		conn = (rscLdap) systemFunctions.loadConnector(connName);
		conn.initialize (null);

		ctx = conn.getLdapContext();

		// Get important parameters...
		baseDN = conn.getParam("ldapSearchBase");

		String filter = conn.getParam ("ldapSearchFilter");
		String scope = conn.getParam ("ldapSearchScope");

		// A missing scope means subtree; any other unrecognised value keeps the SearchControls
		// default of one-level scope.
		if (scope == null)
			scope = "subtree";

		evt = (EventDirContext) ctx.lookup(baseDN);

		if (evt == null)
			throw (new Exception ("Cannot get eventdircontext"));

		SearchControls sc = new SearchControls();

		if (scope.equalsIgnoreCase ("subtree"))
			sc.setSearchScope (SearchControls.SUBTREE_SCOPE);

		if (scope.equalsIgnoreCase ("onelevel"))
			sc.setSearchScope (SearchControls.ONELEVEL_SCOPE);

		if (scope.equalsIgnoreCase ("base"))
			sc.setSearchScope (SearchControls.OBJECT_SCOPE);

		// The empty name registers on the context found at baseDN itself.
		evt.addNamingListener ("", filter, sc, this);
	}

	public void objectAdded (NamingEvent evt)
	{
		try
		{
			callEventFunction ("objAdded", new Object[] { conn.entry2at(evt.getNewBinding()) });
		}
		catch (Exception e)
		{
			System.out.println ("objAdded: " + e.toString());
		}
	}

	public void objectRemoved (NamingEvent evt)
	{
		try
		{
			callEventFunction ("objRemoved", new Object[] { conn.entry2at(evt.getOldBinding()) });
		}
		catch (Exception e)
		{
			System.out.println ("objRemoved: " + e.toString());
		}
	}

	public void objectRenamed (NamingEvent evt)
	{
		try
		{
			callEventFunction ("objRenamed",
				new Object[] { conn.entry2at(evt.getOldBinding()),
					conn.entry2at(evt.getNewBinding()) });
		}
		catch (Exception e)
		{
			System.out.println ("objRenamed: " + e.toString());
		}
	}

	public void namingExceptionThrown (NamingExceptionEvent evt)
	{
		try
		{
			// The raw event is passed rather than an entry converted by the connector.
			callEventFunction ("handleError", new Object[] { evt });
		}
		catch (Exception e)
		{
			System.out.println ("handleError: " + evt.getException() + ": " + e.toString());
		}
	}

	public void objectChanged (NamingEvent evt)
	{
		try
		{
			callEventFunction ("objModified",
				new Object[] { conn.entry2at(evt.getNewBinding()) });
		}
		catch (Exception e)
		{
			System.out.println ("objModified: " + e.toString());
		}
	}

	public void terminate ()
	{
		exitRequested = true;
	}

	/**
	 * Sends an event either to a script function or to an assembly line, depending on the onEvent
	 * parameter; calls without arguments always go to the script.
	 */
	public void callEventFunction (String func, Object args[]) throws Exception
	{
		if (args == null)
		{
			callFunction (func, args);
			
			return;
		}
		else
		{
			String onEvent = getParam ("onEvent");

			// With no onEvent, or with "Run Assembly Line" in any case, only args[0] reaches the
			// assembly line, so a rename passes just its old entry.
			if ((onEvent == null) || (onEvent.compareToIgnoreCase ("Run Assembly Line") == 0))
			{
				parent.startAL (getParam ("assemblyLine"), args[0]);
			}
			else
				callFunction (func, args);
		}
	}

	/**
	 * Returns the revision and date keyword strings joined by a newline.
	 */
	public String getVersion () 
	{
		String revision = "$Revision: 1.6 $";
		String date = "$Date: 2001/08/31 14:37:26 $";

		return revision + "\n" + date;
	}
}

/*
 * Integration tests start an embedded directory server on port 10389 and open an admin context to
 * it. Each test then calls rsMain.start with rs.properties plus a script whose handlers record
 * events into that same config Properties, which the listener gets as its config bean. Tests read
 * what the listener reported by polling config with await. The tests cover add, modify, rename and
 * remove events, an invalid filter, an assembly line, terminating early and an empty config.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.trigger.rstLDAPListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.directory.server.UberjarMain;
import org.junit.BeforeClass;
import org.junit.Test;

public class rsMainTest
{
	/**
	 * Each handler stores one key per event kind; modified records the DN plus the current sn, so
	 * a test can tell the change arrived.
	 */
	private static final String SCRIPT = "var seen = config;\n"
		+ "function idleproc () { seen.put ('idle', 'yes'); }\n"
		+ "function objAdded (e) { seen.put ('added', e.getString ('$dn')); }\n"
		+ "function objModified (e) { seen.put ('modified', e.getString ('$dn') + ' ' + e.getString ('sn')); }\n"
		+ "function objRenamed (o, n) { seen.put ('renamed', o.getString ('$dn')); }\n"
		+ "function objRemoved (e) { seen.put ('removed', e.getString ('$dn')); }\n"
		+ "function handleError (err) { seen.put ('error', '' + err.getException ()); }";

	private static DirContext admin;

	@BeforeClass
	public static void startDirectory () throws Exception
	{
		// The server runs on a fresh temporary instance directory.
		UberjarMain.main (new String[] { Files.createTempDirectory ("ldap").toString () });

		Hashtable<String, String> env = new Hashtable<> ();

		env.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put (Context.PROVIDER_URL, "ldap://localhost:10389");
		env.put (Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
		env.put (Context.SECURITY_CREDENTIALS, "secret");
		admin = new InitialDirContext (env);
	}

	private static Properties config () throws Exception
	{
		Properties config = new Properties ();

		try (FileInputStream in = new FileInputStream ("rs.properties"))
		{
			config.load (in);
		}

		// A short idle interval and the test script override whatever rs.properties sets.
		config.setProperty ("idleInterval", "1");
		config.setProperty ("script", SCRIPT);

		return (config);
	}

	private static String await (Properties config, String key) throws Exception
	{
		// Polls every 100 ms for up to 100 tries, about ten seconds, then returns the value, or
		// null if the key never appeared.
		for (int i = 0; (i < 100) && !config.containsKey (key); i++)
			Thread.sleep (100);

		return (config.getProperty (key));
	}

	private static void addPerson (String cn) throws Exception
	{
		BasicAttributes attrs = new BasicAttributes ("objectClass", "person");

		attrs.put ("sn", "A");
		// The asserted DNs are under dc=example,dc=com, so the listener's search base must cover
		// it.
		admin.createSubcontext ("cn=" + cn + ",dc=example,dc=com", attrs);
	}

	@Test
	public void scriptFunctionsGetEachChange () throws Exception
	{
		Properties config = config ();
		rstLDAPListener task = rsMain.start (config);

		// Waiting for the first idle call means the listener loop is running before the first
		// change is made.
		await (config, "idle");
		addPerson ("s1");
		assertEquals ("cn=s1,dc=example,dc=com", await (config, "added"));
		admin.modifyAttributes ("cn=s1,dc=example,dc=com", DirContext.REPLACE_ATTRIBUTE, new BasicAttributes ("sn", "B"));
		assertEquals ("cn=s1,dc=example,dc=com B", await (config, "modified"));
		admin.rename ("cn=s1,dc=example,dc=com", "cn=s2,dc=example,dc=com");
		// The handler records the old entry's DN, so cn=s1 is expected although the entry is now
		// cn=s2.
		assertEquals ("cn=s1,dc=example,dc=com", await (config, "renamed"));
		admin.destroySubcontext ("cn=s2,dc=example,dc=com");
		assertEquals ("cn=s2,dc=example,dc=com", await (config, "removed"));

		// Just after an idleproc call, so that none is under way.
		config.remove ("idle");
		await (config, "idle");
		// Clearing right after an idle cycle means any key seen later was written by a listener
		// still running.
		config.clear ();
		task.terminate ();
		task.join (5000);
		assertFalse (task.isAlive ());
		// A change after termination must leave config empty, showing that no handler ran.
		addPerson ("s3");
		Thread.sleep (1000);
		assertTrue (config.isEmpty ());
	}

	@Test
	public void malformedFilterReachesHandleError () throws Exception
	{
		Properties config = config ();

		// The missing closing parenthesis makes the filter invalid, and the exception must reach
		// handleError.
		config.setProperty ("ldap.ldapSearchFilter", "(objectClass=person");
		rstLDAPListener task = rsMain.start (config);
		assertTrue (await (config, "error").contains ("InvalidSearchFilterException"));
		task.terminate ();
	}

	@Test
	public void assemblyLineGetsTheEntry () throws Exception
	{
		Properties config = config ();

		// The test expects that, with onEvent removed, the added entry reaches the logDN assembly
		// line as its work bean; the new person's sn is A.
		config.remove ("onEvent");
		config.setProperty ("logDN.script", "config.put ('work', work.getString ('$dn') + ' ' + work.getString ('sn'))");
		rstLDAPListener task = rsMain.start (config);
		await (config, "idle");
		addPerson ("al");
		assertEquals ("cn=al,dc=example,dc=com A", await (config, "work"));
		task.terminate ();
	}

	@Test
	public void terminateWhileConnectingEndsTheTask () throws Exception
	{
		rstLDAPListener task = rsMain.start (config ());

		// terminate is called straight after start, so the task must end even if it has not
		// finished connecting.
		task.terminate ();
		task.join (5000);
		assertFalse (task.isAlive ());
	}

	@Test
	public void undefinedConnectorEndsTheTask () throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream ();

		// stdout is captured to check the task's messages, and finally restores it even if an
		// assertion fails.
		System.setOut (new PrintStream (buffer, true));

		try
		{
			rstLDAPListener task = rsMain.start (new Properties ());

			task.join (5000);
			assertFalse (task.isAlive ());
		}
		finally
		{
			System.setOut (out);
		}

		assertTrue (buffer.toString ().contains ("LDAP Listener Started"));
		assertTrue (buffer.toString ().contains ("Global Connector Name"));
	}
}

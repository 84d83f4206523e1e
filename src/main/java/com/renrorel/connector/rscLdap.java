/*
 * Wraps one LDAP connection set up from a Properties object. initialize opens a JNDI LDAP context
 * at the ldapUrl parameter. entry2at turns a directory binding into an rsEntry keyed by attribute
 * ID, adding a $dn key built from ldapSearchBase.
 */
package com.renrorel.connector;

import com.renrorel.rsEntry;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

public class rscLdap
{
	private Properties params;

	private InitialLdapContext ctx;

	public rscLdap (Properties params)
	{
		this.params = params;
	}

	public String getParam (String name)
	{
		return (params.getProperty (name));
	}

	/**
	 * Must run before getLdapContext returns a non-null context. The argument is not used, and no
	 * security principal or credentials are put in env.
	 */
	public void initialize (Object o) throws NamingException
	{
		Hashtable<String, String> env = new Hashtable<> ();

		env.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put (Context.PROVIDER_URL, getParam ("ldapUrl"));

		ctx = new InitialLdapContext (env, null);
	}

	public InitialLdapContext getLdapContext ()
	{
		return (ctx);
	}

	public rsEntry entry2at (Binding binding) throws NamingException
	{
		rsEntry entry = new rsEntry ();
		// The binding name is relative to ldapSearchBase, so the base is joined on the right: base
		// dc=example,dc=com plus cn=s1 gives cn=s1,dc=example,dc=com.
		LdapName dn = new LdapName (getParam ("ldapSearchBase"));

		dn.addAll (new LdapName (binding.getName ()));
		entry.setAttribute ("$dn", dn.toString ());

		if (binding instanceof SearchResult)
		{
			NamingEnumeration<? extends Attribute> attrs = ((SearchResult) binding).getAttributes ().getAll ();

			while (attrs.hasMore ())
			{
				Attribute attr = attrs.next ();

				// A single-valued attribute is stored as its bare value, and any other size as a
				// List of all its values, so scripts must handle both shapes.
				entry.setAttribute (attr.getID (), (attr.size () == 1) ? attr.get () : Collections.list (attr.getAll ()));
			}
		}

		return (entry);
	}
}

/*
 * Base thread for triggers. It holds string parameters, a log that writes to a per-class file and
 * to stdout, and a BSF manager where beans are declared and scripts run. engine picks the language
 * from the scriptEngine parameter. execScript runs the script parameter, and callFunction then
 * calls functions that script defined in the same engine.
 */
package com.renrorel.trigger;

import com.renrorel.rsMain;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

public class rstBaseClass extends Thread
{
	protected BSFManager bsf = new BSFManager ();

	public rsMain parent;

	public Properties params = new Properties ();

	private PrintWriter log;

	public String getParam (String name)
	{
		return (params.getProperty (name));
	}

	public void openLogfile () throws IOException
	{
		// Appends to SimpleName.log in the working directory with autoflush. It must be called
		// before logmsg or threadStopped, because both use log.
		log = new PrintWriter (new FileWriter (getClass ().getSimpleName () + ".log", true), true);
	}

	public void logmsg (String msg)
	{
		log.println (msg);
		System.out.println (msg);
	}

	public void declareBean (String name, Object bean) throws BSFException
	{
		bsf.declareBean (name, bean, bean.getClass ());
	}

	public void undeclareBean (String name)
	{
		try
		{
			// Any BSFException from undeclaring is swallowed, so callers see no failure.
			bsf.undeclareBean (name);
		}
		catch (BSFException e)
		{
		}
	}

	private BSFEngine engine () throws BSFException
	{
		// scriptEngine must be set; lowercasing makes JavaScript and javascript pick the same
		// engine.
		return (bsf.loadScriptingEngine (getParam ("scriptEngine").toLowerCase ()));
	}

	public void execScript () throws BSFException
	{
		engine ().exec ("script", 0, 0, getParam ("script"));
	}

	public Object callFunction (String name, Object args[]) throws BSFException
	{
		return (engine ().call (null, name, args));
	}

	public void threadStarted (rstBaseClass task, Object entry)
	{
		logmsg (task.getClass ().getSimpleName () + " started");
	}

	public void threadStopped (rstBaseClass task, Object entry, Exception e)
	{
		logmsg (task.getClass ().getSimpleName () + " stopped" + ((e == null) ? "" : ": " + e));
		// Closes the log, so this should be the task's last log call.
		log.close ();
	}
}

/*
 * Wraps the platform log with one fixed tag per logger; each level method builds its text through
 * message and logs it at the matching level.
 */
package com.ea.nimble;

import android.util.Log;

/**
 * Logs a component's messages under its tag. A message with arguments is a String.format format;
 * one without is logged as it is.
 */

public class ComponentLogger
{
	private final String m_tag;

	public ComponentLogger(String tag)
	{
		m_tag = tag;
	}

	public void v(String format, Object... args)
	{
		Log.v(m_tag, message(format, args));
	}

	public void d(String format, Object... args)
	{
		Log.d(m_tag, message(format, args));
	}

	public void i(String format, Object... args)
	{
		Log.i(m_tag, message(format, args));
	}

	public void w(String format, Object... args)
	{
		Log.w(m_tag, message(format, args));
	}

	public void e(String format, Object... args)
	{
		Log.e(m_tag, message(format, args));
	}

	/**
	 * There is no separate fatal level, so f logs at error level with a "FATAL: " prefix.
	 */
	public void f(String format, Object... args)
	{
		Log.e(m_tag, "FATAL: " + message(format, args));
	}

	private static String message(String format, Object... args)
	{
		// Without arguments, a "%" in the text is not read as a format sign, and a null text is
		// logged as "null".
		return (args == null || args.length == 0) ? String.valueOf(format) : String.format(format, args);
	}
}

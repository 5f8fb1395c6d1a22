/*
 * An exception that carries a Code next to its message; inside this package, the simple name Error
 * means this class, not java.lang.Error.
 */
package com.ea.nimble;

/**
 * A nimble failure: a code and a message.
 */

public class Error extends Exception
{
	private static final long serialVersionUID = 1L;

	public enum Code
	{
		INVALID_ARGUMENT,
		NETWORK_TIMEOUT,
		NETWORK_CONNECTION_ERROR,
		NETWORK_OPERATION_CANCELLED,
	}

	private final Code m_code;

	public Error(Code code, String message)
	{
		super(message);
		m_code = code;
	}

	public Code getCode()
	{
		return m_code;
	}

	@Override
	public String toString()
	{
		// Gives, for example, "NETWORK_TIMEOUT: Request timed out: ...".
		return m_code + ": " + getMessage();
	}
}

/*
 * A result holder that only NetworkConnection fills, through the package-private fields, once per
 * connection.
 */
package com.ea.nimble;

/**
 * The answer to a request. The error is null whenever the server answered, whatever its status;
 * otherwise the status is 0 and the body empty.
 */

public class HttpResponse
{
	int m_statusCode;
	/**
	 * Starts empty, so getData does not return null even before the connection finishes.
	 */
	byte[] m_data = new byte[0];
	Error m_error;

	public Error getError()
	{
		return m_error;
	}

	public int getStatusCode()
	{
		return m_statusCode;
	}

	public byte[] getData()
	{
		return m_data;
	}
}

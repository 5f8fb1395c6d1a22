package com.ea.nimble;

import java.util.List;
import java.util.Map;

/**
 * The answer to a request. The error is null whenever the server answered, whatever its status;
 * otherwise the status is 0 and the body empty.
 */

public class HttpResponse
{
	int m_statusCode;
	Map<String, List<String>> m_headers;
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

	public Map<String, List<String>> getHeaders()
	{
		return m_headers;
	}

	public byte[] getData()
	{
		return m_data;
	}
}

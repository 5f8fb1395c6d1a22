/*
 * A mutable request description with public fields; the constructor sets GET, no headers, an empty
 * body and a 30-second timeout.
 */
package com.ea.nimble;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * A request to send: its body is written into data (POST only); timeout is in seconds.
 */

public class HttpRequest implements IHttpRequest
{
	private static final double DEFAULT_TIMEOUT = 30;

	public URL url;
	public Method method;
	public HashMap<String, String> headers;
	public ByteArrayOutputStream data;
	/**
	 * NetworkConnection multiplies this by 1000 to get milliseconds, so the default of 30 becomes
	 * 30000.
	 */
	public double timeout;

	public HttpRequest(URL url)
	{
		this.url = url;
		this.method = Method.GET;
		this.headers = new HashMap<String, String>();
		this.data = new ByteArrayOutputStream();
		this.timeout = DEFAULT_TIMEOUT;
	}
}

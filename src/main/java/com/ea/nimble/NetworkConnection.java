/*
 * Runs one HttpRequest on whichever thread calls run and records the outcome in its own
 * HttpResponse. Every ending (an answer, an exception, finishWithError or cancel) goes through
 * finish. The lock in finish lets only the first call write the response and call the callback;
 * later calls return at once. The callback must be set before run or cancel, or that single call
 * is missed.
 */
package com.ea.nimble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;

/**
 * Performs one request with HttpURLConnection and fills its response. The completion callback is
 * called exactly once: when the server answers, when the request fails, or when it is finished
 * with an error or cancelled first.
 */

public class NetworkConnection implements NetworkConnectionHandle, Runnable
{
	private static final ComponentLogger s_logger = new ComponentLogger(Network.LOG_TAG);

	private final HttpRequest m_request;
	private final HttpResponse m_response;
	private NetworkConnectionCallback m_completionCallback;
	private boolean m_finished;

	public NetworkConnection(HttpRequest request)
	{
		m_request = request;
		m_response = new HttpResponse();
		m_finished = false;
	}

	public void setCompletionCallback(NetworkConnectionCallback completionCallback)
	{
		m_completionCallback = completionCallback;
	}

	public HttpRequest getRequest()
	{
		return m_request;
	}

	@Override
	public HttpResponse getResponse()
	{
		return m_response;
	}

	@Override
	public void run()
	{
		// A connection that was cancelled, or finished with an error, before it started never
		// opens a network connection.
		if (isFinished())
		{
			return;
		}

		HttpURLConnection connection = null;
		try
		{
			// Converts seconds to milliseconds, applied to connecting and to each read separately:
			// 2.5 becomes 2500.
			int timeout = (int) (m_request.timeout * 1000);
			connection = (HttpURLConnection) m_request.url.openConnection();
			connection.setRequestMethod(m_request.method.toString());
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			if (m_request.headers != null)
			{
				for (Map.Entry<String, String> header : m_request.headers.entrySet())
				{
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			// Only POST writes the body; for GET and DELETE, any bytes in data stay unsent.
			if (m_request.method == IHttpRequest.Method.POST)
			{
				byte[] body = m_request.data.toByteArray();
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			int statusCode = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream; either way the answer
			// counts as a success with a null error.
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] data = readAll(in);

			finish(null, statusCode, data);
		}
		catch (SocketTimeoutException e)
		{
			// Timeouts get their own code, and this catch must stay ahead of the general one.
			finishWithError(new Error(Error.Code.NETWORK_TIMEOUT, "Request timed out: " + e.getMessage()));
		}
		catch (Exception e)
		{
			finishWithError(new Error(Error.Code.NETWORK_CONNECTION_ERROR, "Request failed: " + e));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	public void finishWithError(Error error)
	{
		finish(error, 0, new byte[0]);
	}

	public void cancel()
	{
		// Cancel does not stop a run already in progress; it ends the connection first, and the
		// later finish from run is then ignored.
		finishWithError(new Error(Error.Code.NETWORK_OPERATION_CANCELLED, "Request cancelled"));
	}

	private synchronized boolean isFinished()
	{
		return m_finished;
	}

	private void finish(Error error, int statusCode, byte[] data)
	{
		synchronized (this)
		{
			if (m_finished)
			{
				return;
			}
			m_finished = true;
			m_response.m_error = error;
			m_response.m_statusCode = statusCode;
			m_response.m_data = data;
		}

		if (error != null)
		{
			s_logger.d("Request to %s finished with %s", m_request.url, error);
		}

		// Called outside the lock, so a callback can call back into this connection without
		// blocking on it.
		if (m_completionCallback != null)
		{
			m_completionCallback.callback(this);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null stream, which getErrorStream can return, gives an empty body.
		if (in != null)
		{
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			in.close();
		}
		return out.toByteArray();
	}
}

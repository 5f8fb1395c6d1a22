/*
 * Checks Network against a local HttpServer that echoes the request method and body. Callbacks
 * store their handle in an AtomicReference, and await polls through AppHost.waitFor until one
 * arrives. The probe tests follow status detection by matching text in the log that Network
 * writes. They count the networkStatusChanged broadcasts to show that a status change is announced
 * once and that an unchanged status is not announced.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	/**
	 * Set to null once a test has stopped the server itself, so tearDown does not stop it twice.
	 */
	private HttpServer m_server;

	@After
	public void tearDown()
	{
		AppHost.finishAll();
		if (m_server != null)
		{
			m_server.stop(0);
		}
	}

	/** Answers "<method> <body>", with the method in the X-method header; /missing answers 404. */
	private String startServer() throws Exception
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads the request byte by byte until the end of the stream, -1.
				for (int b = in.read(); b != -1; b = in.read())
				{
					body.write(b);
				}
				String method = exchange.getRequestMethod();
				byte[] answer = (method + " " + body.toString("UTF-8")).getBytes("UTF-8");
				// Only the path /missing answers 404; the body is the same echo either way.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		m_server.start();
		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	private static HttpResponse await(final AtomicReference<NetworkConnectionHandle> done) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return done.get() != null;
			}
		});
		return done.get().getResponse();
	}

	private static NetworkConnectionCallback into(final AtomicReference<NetworkConnectionHandle> done)
	{
		return new NetworkConnectionCallback()
		{
			public void callback(NetworkConnectionHandle connection)
			{
				// getAndSet returns the earlier handle, so any value but null means this callback
				// already ran once.
				assertNull("called twice", done.getAndSet(connection));
			}
		};
	}

	@Test
	public void getPostAndDeleteReachTheirCallbackWithTheAnswer() throws Exception
	{
		String base = startServer();
		AppHost.start();
		Network network = Network.getComponent();

		AtomicReference<NetworkConnectionHandle> get = new AtomicReference<NetworkConnectionHandle>();
		network.sendGetRequest(new URL(base + "/a"), null, into(get));
		HttpResponse response = await(get);
		assertNull(response.getError());
		assertEquals(200, response.getStatusCode());
		// A GET sends no body, so the echo is the method and a trailing space.
		assertEquals("GET ", new String(response.getData(), "UTF-8"));

		AtomicReference<NetworkConnectionHandle> post = new AtomicReference<NetworkConnectionHandle>();
		network.sendPostRequest(new URL(base + "/a"), new HashMap<String, String>(), "a=b".getBytes("UTF-8"), into(post));
		assertEquals("POST a=b", new String(await(post).getData(), "UTF-8"));

		AtomicReference<NetworkConnectionHandle> delete = new AtomicReference<NetworkConnectionHandle>();
		network.sendDeleteRequest(new URL(base + "/missing"), null, into(delete));
		response = await(delete);
		// A 404 is still an answer from the server, so no error is set.
		assertNull("an answer is no error, whatever its status", response.getError());
		assertEquals(404, response.getStatusCode());
		assertEquals("DELETE ", new String(response.getData(), "UTF-8"));

		// With the server stopped, the next connection is refused and the response carries
		// NETWORK_CONNECTION_ERROR.
		m_server.stop(0);
		m_server = null;
		AtomicReference<NetworkConnectionHandle> refused = new AtomicReference<NetworkConnectionHandle>();
		network.sendGetRequest(new URL(base + "/a"), null, into(refused));
		assertEquals(Error.Code.NETWORK_CONNECTION_ERROR, await(refused).getError().getCode());
	}

	@Test
	public void requestWithoutUrlFinishesAtOnceWithInvalidArgument() throws Exception
	{
		AppHost.start();
		AtomicReference<NetworkConnectionHandle> done = new AtomicReference<NetworkConnectionHandle>();

		NetworkConnectionHandle handle = Network.getComponent().sendGetRequest(null, null, into(done));

		// The callback ran before sendGetRequest returned and got the same handle that the call
		// returns.
		assertSame(handle, done.get());
		assertEquals(Error.Code.INVALID_ARGUMENT, handle.getResponse().getError().getCode());
	}

	@Test
	public void unreachableProbesEndDeadWithPingingAndBroadcastTheChange() throws Exception
	{
		AppHost.start();

		// No probe target answers here, so detection works through its states until the status is
		// DEAD. Both texts are matched as Network logs them.
		waitForLog("detection state VERIFY_REACHABLE_BACKUP");
		waitForLog("NET UNKONWN -> NET DEAD");
		assertEquals(Network.Status.DEAD, Network.getComponent().getStatus());
		// The change from unknown to DEAD is broadcast once.
		assertEquals(1, statusBroadcasts());

		Thread.sleep(200);
		// Advancing the main looper's clock by 61 s lets delayed work posted there run, and the
		// log then reaches the PING state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitForLog("detection state PING");
		assertEquals(Network.Status.DEAD, Network.getComponent().getStatus());
		// The status stays DEAD, so no second broadcast is sent.
		assertEquals(1, statusBroadcasts());
	}

	@Test
	public void noNetworkOnTheDeviceEndsNone() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, the device reports no network at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		AppHost.start();
		// NONE is set right at start, before detection runs.
		assertEquals(Network.Status.NONE, Network.getComponent().getStatus());

		waitForLog("detection state VERIFY_UNREACHABLE_MAIN");
		assertEquals(Network.Status.NONE, Network.getComponent().getStatus());
		assertEquals(1, statusBroadcasts());
	}

	private static int statusBroadcasts()
	{
		int count = 0;
		// Robolectric keeps every broadcast that the application sent, so this counts all status
		// changes since the test began.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if ("nimble.notification.networkStatusChanged".equals(intent.getAction()))
			{
				count++;
			}
		}
		return count;
	}

	private static void waitForLog(final String text) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Scans only the log items tagged with Network.LOG_TAG, for a message that
				// contains the text.
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Network.LOG_TAG))
				{
					if (item.msg.contains(text))
					{
						return true;
					}
				}
				return false;
			}
		});
	}
}

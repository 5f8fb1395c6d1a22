/*
 * Checks that the game activity's lifecycle drives the persistence and network components.
 * Stopping writes the loaded persistences to disk and holds network requests, and restarting lets
 * a held request complete. Finishing tears the components down, and a fresh start makes new ones
 * that read the saved values back. A local HttpServer answers every path with 204.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvizo.pvz_embed_latam.Main;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
	@After
	public void tearDown()
	{
		AppHost.finishAll();
	}

	@Test
	public void stopSuspendsStartResumesAndFinishingTearsDown() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				// A length of -1 sends the 204 with no body.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		});
		server.start();
		try
		{
			ActivityController<Main> controller = AppHost.start();
			Network network = Network.getComponent();
			PersistenceService.getAppPersistence(Persistence.Storage.DOCUMENT).setValue("k", "v");
			File file = new File(Persistence.getPersistencePath("[APPLICATION]", Persistence.Storage.DOCUMENT));
			// setValue alone does not write the file; the write comes with suspend.
			assertFalse(file.exists());

			controller.pause().stop();
			assertTrue("suspend writes the loaded persistences", file.exists());

			final AtomicReference<NetworkConnectionHandle> done = new AtomicReference<NetworkConnectionHandle>();
			network.sendGetRequest(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), null, new NetworkConnectionCallback()
			{
				public void callback(NetworkConnectionHandle connection)
				{
					done.set(connection);
				}
			});
			// The request gets time it would have needed to finish. The callback still being null
			// shows that it was held.
			Thread.sleep(300);
			assertNull("the pool is down while suspended", done.get());

			// Restart and resume bring the activity back to the foreground; the held request then
			// completes.
			controller.restart().resume();
			AppHost.waitFor(new Callable<Boolean>()
			{
				public Boolean call()
				{
					return done.get() != null;
				}
			});
			assertEquals(204, done.get().getResponse().getStatusCode());

			AppHost.finish(controller);
			assertFalse(ApplicationEnvironment.isMainApplicationRunning());
			assertNull(Network.getComponent());

			AppHost.start();
			assertNotSame(network, Network.getComponent());
			// The new instance reads back the value that was written at suspend.
			assertEquals("v", PersistenceService.getAppPersistence(Persistence.Storage.DOCUMENT).getValue("k"));
		}
		finally
		{
			server.stop(0);
		}
	}
}

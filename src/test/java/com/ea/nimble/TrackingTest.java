/*
 * Checks that internalLogEAServer on the game activity posts a tracking event to BillingServer as
 * form pairs. It also checks that enableTracking(false) holds back events and stays in force
 * across a finish and a new start, until enableTracking(true).
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvizo.pvz_embed_latam.Main;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	@After
	public void tearDown()
	{
		AppHost.finishAll();
	}

	@Test
	public void gameEventIsPostedAndDisablingIsKeptAcrossAStart() throws Exception
	{
		BillingServer.start();
		// start does nothing when the server already runs, so reset is what clears the records of
		// earlier tests.
		BillingServer.reset();
		ActivityController<Main> controller = AppHost.start();

		controller.get().internalLogEAServer(7, 1, "level one", 2, "x");
		waitForPosts(1);
		List<String> pairs = Arrays.asList(BillingServer.trackingPosts().get(0).split("&"));
		// Exactly six form-encoded pairs. In the URL encoding, each space becomes + and each colon
		// becomes %3A, as in level+one.
		assertEquals(6, pairs.size());
		assertTrue(pairs.containsAll(Arrays.asList("type=SYNERGYTRACKING%3A%3ACUSTOM", "eventType=7", "keyType01=1",
				"keyValue01=level+one", "keyType02=2", "keyValue02=x")));

		controller.get().enableTracking(false);
		controller.get().internalLogEAServer(7, 1, "off", 2, "off");
		// Neither off event is ever posted; disabling outlives the finish and the start that
		// follow.
		AppHost.finish(controller);
		controller = AppHost.start();
		controller.get().internalLogEAServer(7, 1, "still off", 2, "off");

		controller.get().enableTracking(true);
		controller.get().internalLogEAServer(7, 1, "on", 2, "on");
		waitForPosts(2);
		// The sleep gives any late post time to arrive before the count must still be 2.
		Thread.sleep(200);
		assertEquals(2, BillingServer.trackingPosts().size());
		assertTrue(BillingServer.trackingPosts().get(1).contains("keyValue01=on"));
	}

	private static void waitForPosts(final int count) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return BillingServer.trackingPosts().size() >= count;
			}
		});
	}
}

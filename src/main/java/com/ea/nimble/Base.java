/*
 * Keeps the process-wide map from component id to component and drives every component through its
 * lifecycle. The registry is assigned before any setup runs, so a component may look up an earlier
 * one from its own setup. Suspend, cleanup and teardown go in reverse creation order; resume goes
 * in creation order.
 */
package com.ea.nimble;

import android.content.Context;

import com.ea.nimble.tracking.Tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of the nimble components. setup creates them once, in the order they depend on
 * each other, and sets them up; teardown cleans up and tears down in reverse order and drops them,
 * so that the next setup starts afresh.
 */

public class Base
{
	private static Map<String, Component> s_components;

	public static Component getComponent(String componentId)
	{
		Map<String, Component> components = s_components;
		return components == null ? null : components.get(componentId);
	}

	static void setup(Context applicationContext)
	{
		// A second setup without a teardown in between keeps the existing components.
		if (s_components != null)
		{
			return;
		}

		// LinkedHashMap keeps the creation order, which both reversed and resume depend on.
		Map<String, Component> components = new LinkedHashMap<String, Component>();
		Component[] created = new Component[] { new ApplicationEnvironment(applicationContext),
				new PersistenceService(), new Network(), new Tracking() };

		for (Component component : created)
		{
			components.put(component.getComponentId(), component);
		}
		s_components = components;

		for (Component component : created)
		{
			component.setup();
		}
	}

	static void suspend()
	{
		for (Component component : reversed())
		{
			component.suspend();
		}
	}

	static void resume()
	{
		for (Component component : s_components.values())
		{
			component.resume();
		}
	}

	static void teardown()
	{
		List<Component> components = reversed();

		// Every component is cleaned up before any is torn down, so a cleanup may still use the
		// other components.
		for (Component component : components)
		{
			component.cleanup();
		}

		for (Component component : components)
		{
			component.teardown();
		}

		s_components = null;
	}

	private static List<Component> reversed()
	{
		List<Component> components = new ArrayList<Component>(s_components.values());
		Collections.reverse(components);
		return components;
	}
}

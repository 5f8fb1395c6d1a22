/*
 * Registers the application context as a component, so the other components look it up through the
 * registry instead of receiving it.
 */
package com.ea.nimble;

import android.content.Context;

/**
 * Holds the application context that the other components work in.
 */

public class ApplicationEnvironment extends Component
{
	public static final String COMPONENT_ID = "com.ea.nimble.applicationEnvironment";

	private final Context m_applicationContext;

	/**
	 * Package-private, so only Base creates it; Base creates it before every other component, so
	 * later ones can reach the context during their own setup.
	 */
	ApplicationEnvironment(Context applicationContext)
	{
		m_applicationContext = applicationContext;
	}

	public static ApplicationEnvironment getComponent()
	{
		return (ApplicationEnvironment) Base.getComponent(COMPONENT_ID);
	}

	/**
	 * True while the main application has its components, from its first activity's creation
	 * until that activity finishes.
	 */
	public static boolean isMainApplicationRunning()
	{
		// The registry is null between a teardown and the next setup, so this also returns false
		// in that gap.
		return getComponent() != null;
	}

	public Context getApplicationContext()
	{
		return m_applicationContext;
	}

	@Override
	public String getComponentId()
	{
		return COMPONENT_ID;
	}
}

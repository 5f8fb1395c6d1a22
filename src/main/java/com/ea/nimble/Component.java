/*
 * Base class for the components Base drives: setup in creation order, suspend, cleanup and
 * teardown in reverse, resume in creation order; getComponentId gives the registry key.
 */
package com.ea.nimble;

/**
 * A nimble component: Base creates it, registers it under its id and drives its lifecycle.
 * Each step does nothing unless the component overrides it.
 */

public abstract class Component
{
	public abstract String getComponentId();

	public void setup()
	{
	}

	public void suspend()
	{
	}

	public void resume()
	{
	}

	public void cleanup()
	{
	}

	public void teardown()
	{
	}
}

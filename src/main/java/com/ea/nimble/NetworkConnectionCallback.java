/*
 * A single-method listener that a NetworkConnection calls, passing itself, when it ends.
 */
package com.ea.nimble;

/**
 * Called once when a connection is done, on the thread that finished it.
 */

public interface NetworkConnectionCallback
{
	void callback(NetworkConnectionHandle connection);
}

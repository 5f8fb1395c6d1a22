/*
 * The view of a finished connection that a callback gets: its response only.
 */
package com.ea.nimble;

public interface NetworkConnectionHandle
{
	HttpResponse getResponse();
}

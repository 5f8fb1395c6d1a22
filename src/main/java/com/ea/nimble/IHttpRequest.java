/*
 * Declares the HTTP methods; NetworkConnection sends each method's name as the request method.
 */
package com.ea.nimble;

/**
 * An HTTP request as the network sends it.
 */

public interface IHttpRequest
{
	enum Method
	{
		GET,
		POST,
		DELETE,
	}
}

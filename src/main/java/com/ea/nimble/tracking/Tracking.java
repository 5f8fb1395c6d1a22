/*
 * A registered component that reads an endpoint URL from the application's manifest meta-data
 * during setup and posts events there, form-encoded as UTF-8, through the Network component. Each
 * logEvent first checks the enable flag in the component's persistence, which counts as enabled
 * until setEnable stores false. The outcome of a post is only logged.
 */
package com.ea.nimble.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.ComponentLogger;
import com.ea.nimble.Network;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.Persistence;
import com.ea.nimble.PersistenceService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracking posts the application's events to the tracking endpoint named in the manifest's
 * meta-data, while tracking is enabled. The enable flag is kept in the component's persistence.
 */

public class Tracking extends Component
{
	public static final String LOG_TAG = "Tracking";

	public static final String COMPONENT_ID = "com.ea.nimble.tracking";

	private static final ComponentLogger s_logger = new ComponentLogger(LOG_TAG);

	/**
	 * The key, under the application's meta-data, whose string value is the endpoint.
	 */
	private static final String ENDPOINT_META_DATA = "com.ea.nimble.tracking.endpoint";
	private static final String PERSISTENCE_ENABLE_KEY = "enable";
	private static final String EVENT_TYPE_KEY = "type";

	private URL m_endpoint;

	public static Tracking getComponent()
	{
		return (Tracking) Base.getComponent(COMPONENT_ID);
	}

	@Override
	public String getComponentId()
	{
		return COMPONENT_ID;
	}

	@Override
	public void setup()
	{
		// Needs ApplicationEnvironment set up before this component; Base creates it first.
		Context context = ApplicationEnvironment.getComponent().getApplicationContext();
		String endpoint = null;

		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null)
			{
				endpoint = info.metaData.getString(ENDPOINT_META_DATA);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// In that case the endpoint stays null and is passed on to generateURL as null.
			s_logger.e("No application info for %s", context.getPackageName());
		}

		m_endpoint = Network.generateURL(endpoint, null);
	}

	/**
	 * Posts the event's values, with its type under "type", form-encoded. Nothing is posted while
	 * tracking is disabled or when the manifest names no valid endpoint.
	 */
	public void logEvent(String type, Map<String, String> parameters)
	{
		if (!isEnabled())
		{
			s_logger.d("Tracking disabled, event %s dropped", type);
			return;
		}

		if (m_endpoint == null)
		{
			s_logger.w("No tracking endpoint, event %s dropped", type);
			return;
		}

		// parameters must not be null, because the copy dereferences it; a "type" entry in it is
		// overwritten by the type argument.
		HashMap<String, String> event = new HashMap<String, String>(parameters);
		event.put(EVENT_TYPE_KEY, type);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		byte[] body;
		try
		{
			// UTF-8 is a charset that every Java runtime must support, so this catch is not
			// reached in practice.
			body = Network.generateParameterString(event).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return;
		}

		Network.getComponent().sendPostRequest(m_endpoint, headers, body, new NetworkConnectionCallback()
		{
			@Override
			public void callback(NetworkConnectionHandle connection)
			{
				// Only transport failures show up here; an answer with a status such as 500 has a
				// null error and passes unnoticed.
				if (connection.getResponse().getError() != null)
				{
					s_logger.w("Tracking post failed: %s", connection.getResponse().getError());
				}
			}
		});
	}

	public void setEnable(boolean enable)
	{
		// Stored in memory only; it reaches the file only when the persistence is synchronized.
		getPersistence().setValue(PERSISTENCE_ENABLE_KEY, Boolean.valueOf(enable));
	}

	private boolean isEnabled()
	{
		Serializable enable = getPersistence().getValue(PERSISTENCE_ENABLE_KEY);
		// A flag that was never set means enabled; any stored value other than Boolean.TRUE means
		// disabled.
		return enable == null || Boolean.TRUE.equals(enable);
	}

	private Persistence getPersistence()
	{
		// Looked up from the service by component id on every call, not held in a field.
		return PersistenceService.getPersistenceForNimbleComponent(COMPONENT_ID, Persistence.Storage.DOCUMENT);
	}
}

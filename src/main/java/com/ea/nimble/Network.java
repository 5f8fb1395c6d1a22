/*
 * Tracks whether the device can reach the internet, and runs HTTP requests on a fixed pool of four
 * worker threads. A check first asks the platform ConnectivityManager for an active network. It
 * then confirms the answer with a GET to a main URL and falls back to a backup URL; if both fail,
 * a repeating timer re-checks the main URL until one check succeeds. Requests made while the pool
 * is stopped wait in a queue that is drained in order when the pool starts again, and reachability
 * checks go to the front of that queue. The lifecycle calls register the connectivity receiver,
 * stop the timer and start or stop the pool, and each change of status is announced by broadcast.
 */
package com.ea.nimble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Network uses the Connectivity Manager to detect reachable status
 */

public class Network extends Component
{
	public static final String LOG_TAG = "Network";

	private static final ComponentLogger s_logger = new ComponentLogger(LOG_TAG);

	public static final String COMPONENT_ID = "com.ea.nimble.network";

	/**
	 * Results of the detection flow: OK after any successful check GET, DEAD when the check URLs
	 * fail, and NONE when the platform sees no usable network. UNKNOWN holds only until the first
	 * result.
	 */
	public enum Status
	{
	    UNKNOWN,
	    NONE,
	    DEAD,
	    OK,
	    ;

	    /**
	     * Gives the short labels used in log lines such as the status change message in setStatus.
	     */
	    public String toString()
		{
			switch (this)
			{
			case NONE:
				return "NET NONE";
			case DEAD:
				return "NET DEAD";
			case OK:
				return "NET OK";
			default:
				return "NET UNKONWN";
			}
		}
	}

	/**
	 * Records which check is in flight, so onReachabilityVerification knows what a failed GET
	 * means.
	 */
	private enum DetectionState
	{
		NONE,
		VERIFY_REACHABLE_MAIN,
		VERIFY_UNREACHABLE_MAIN,
		VERIFY_REACHABLE_BACKUP,
		PING
	}

	private final int MAX_CONCURRENT_THREADS = 4;

	private static final String MAIN_NETWORK_REACHABILITY_CHECK_URL = "http://www.akamai.com";
	private static final String BACKUP_NETWORK_REACHABILITY_CHECK_URL = "http://www.ea.com";

	/**
	 * These values are passed unchanged to request.timeout and to the timer's schedule. The quick
	 * timeout is used only for the first main check in detect; the longer one is used for the
	 * backup check and for timer pings.
	 */
	private static final int QUICK_DETECTION_TIMEOUT = 5;
	private static final int DETECTION_TIMEOUT = 40;
	private static final int DETECTION_INTERVAL = 60;

	private ExecutorService m_asyncTaskManager;
	private ConnectivityReceiver m_connectivityReceiver;
	private Status m_status;
	private boolean m_isWifi;
	private Timer m_timer;
	/**
	 * True from the start of detect until a result ends the sequence. While it is true, further
	 * detect calls, such as those from the broadcast receiver, are ignored.
	 */
	private boolean m_detecting;
	private DetectionState m_networkDetectionState;

	/**
	 * Holds connections created while the pool is absent or shut down. It is created on first use
	 * and drained by startupTaskManager.
	 */
	private LinkedList<NetworkConnection> m_waitingToExecuteQueue;

	public static Network getComponent()
	{
		return (Network) Base.getComponent(COMPONENT_ID);
	}

	/**
	 * Builds "k1=v1&k2=v2" with both sides URL-encoded as UTF-8, in the map's iteration order; for
	 * example {q:"a b"} gives "q=a+b". An empty map gives "". An entry with a null key or value
	 * throws inside the loop, is logged and skipped, and the other entries are still added.
	 */
	public static String generateParameterString(Map<String, String> params)
	{
		String paramString = "";
		String key = "";

		for(Map.Entry<String, String> entry : params.entrySet())
		{
			try
			{
				key = URLEncoder.encode(entry.getKey(), "UTF-8");
				String value = URLEncoder.encode(entry.getValue(), "UTF-8");
				if(paramString.length() > 0)
				{
					paramString += "&";
				}
				paramString += key;
				paramString += "=";
				paramString += value;

			}
			catch (UnsupportedEncodingException e)
			{
				// nothing to do on encoding exception, for this project usage
			}
			catch(NullPointerException npe)
			{
				s_logger.d("NULL POINTER on generate param string for key: " + key);
			}
		}

		return paramString;
	}

	/**
	 * When params is non-null, "?" and the encoded string are appended even if that string is
	 * empty, so an empty map yields the base URL plus a trailing "?". A malformed result is logged
	 * and null is returned, so callers must check for null.
	 */
	public static URL generateURL(String base_url, Map<String, String> params)
	{
		URL url = null;
		try
		{
			if(params != null)
			{
				String param_str = generateParameterString(params);
				String url_str = String.format("%s?%s", base_url, param_str);

				s_logger.v("Generated URL = %s", url_str);
				url = new URL(url_str);
			}
			else
			{
				s_logger.v("Generated URL = %s", base_url);
				url = new URL(base_url);
			}
		}
		catch (MalformedURLException e)
		{
		    s_logger.f("Malformed URL from %s", base_url);
		    url = null;
        }

		return url;
	}

	/**
	 * The worker pool is started here so requests can run before setup. The receiver is only
	 * created here; setup and resume register it.
	 */
	public Network()
	{
		super();

		s_logger.v("constructor, start task manager and monitor the connectivity");
		startupTaskManager();

		m_connectivityReceiver = new ConnectivityReceiver();

		m_status = Status.UNKNOWN;
		m_detecting = false;
		m_networkDetectionState = DetectionState.NONE;
	}

	public NetworkConnectionHandle sendGetRequest(URL url, HashMap<String, String> headers, NetworkConnectionCallback completionCallback)
	{
		HttpRequest request = new HttpRequest(url);
		request.method = IHttpRequest.Method.GET;
		request.headers = headers;

		return sendRequest(request, completionCallback);
	}

	/**
	 * If writing formData to request.data throws, the stack trace is printed and the request is
	 * still sent with whatever body it holds.
	 */
	public NetworkConnectionHandle sendPostRequest(URL url, HashMap<String, String> headers,
			byte[] formData, NetworkConnectionCallback completionCallback)
	{
		HttpRequest request = new HttpRequest(url);
		request.method = IHttpRequest.Method.POST;
		request.headers = headers;

		try
		{
			request.data.write(formData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return sendRequest(request, completionCallback);
	}

	public NetworkConnectionHandle sendDeleteRequest(URL url, HashMap<String, String> headers, NetworkConnectionCallback completionCallback)
	{
		HttpRequest request = new HttpRequest(url);
		request.method = IHttpRequest.Method.DELETE;
		request.headers = headers;

		return sendRequest(request, completionCallback);
	}

	/**
	 * The connection is returned as its handle in every case. A null or empty URL finishes the
	 * connection with INVALID_ARGUMENT at once, and it is never run. Otherwise it runs on the
	 * pool, or waits at the back of m_waitingToExecuteQueue until startupTaskManager drains it.
	 */
	public NetworkConnectionHandle sendRequest(HttpRequest request, NetworkConnectionCallback completionCallback)
	{
		NetworkConnection connection = new NetworkConnection(request);

		connection.setCompletionCallback(completionCallback);

		if (request.url != null && Utility.validString(request.url.toString()))
		{
			if (m_asyncTaskManager != null && !m_asyncTaskManager.isShutdown())
			{
				m_asyncTaskManager.execute(connection);
			}
			else
			{
				if(m_asyncTaskManager != null)
				{
					s_logger.w("AsyncTaskManager shutdown. Queueing networkconnection until AsyncTaskManager is started.");
				}
				else
				{
					s_logger.w("AsyncTaskManager is not ready. Queueing networkconnection until AsyncTaskManager is started.");
				}

				if(m_waitingToExecuteQueue == null)
				{
					m_waitingToExecuteQueue = new LinkedList<NetworkConnection>();
				}

				m_waitingToExecuteQueue.add(connection);
			}
		}
		else
		{
            connection.finishWithError(new Error(Error.Code.INVALID_ARGUMENT, "Sending request without valid url"));
		}

		return connection;
	}

	public Status getStatus()
	{
		return m_status;
	}

	/**
	 * Set by the last reachabilityCheck; it is true for both Wi-Fi and Ethernet networks.
	 */
	public boolean isNetworkWifi()
	{
		return m_isWifi;
	}

	@Override
	public String getComponentId()
	{
		return COMPONENT_ID;
	}

	/**
	 * The constructor normally created the pool already, so startupTaskManager here does nothing
	 * unless the pool was stopped. detect runs first and sends its check straight to the pool.
	 */
	@Override
	public void setup()
	{
		s_logger.v("setup");
		detect();

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		ApplicationEnvironment.getComponent().getApplicationContext().registerReceiver(m_connectivityReceiver, filter);

    	startupTaskManager();
	}

	@Override
	public void suspend()
	{
		// The ping timer and the pool are stopped before the receiver is unregistered. resume
		// registers the receiver again, restarts the pool and detects again, which pings if needed.
		stopPing();
		shutdownTaskManager();
		ApplicationEnvironment.getComponent().getApplicationContext().unregisterReceiver(m_connectivityReceiver);
		s_logger.v("suspend");
	}

	/**
	 * After suspend the pool is null, so detect's check GET is queued at the front of the queue.
	 * startupTaskManager then submits it before any request that was queued while suspended.
	 */
	@Override
	public void resume()
	{
		s_logger.v("resume");
		detect();

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		ApplicationEnvironment.getComponent().getApplicationContext().registerReceiver(m_connectivityReceiver, filter);

        startupTaskManager();
	}

	@Override
	public void cleanup()
	{
		// Only a running component still holds the receiver; suspend has unregistered it and
		// stopped the pool.
		if (m_asyncTaskManager != null)
		{
			ApplicationEnvironment.getComponent().getApplicationContext().unregisterReceiver(m_connectivityReceiver);
		}
		stopPing();
    	shutdownTaskManager();
		s_logger.v("cleanup");
	}

	/**
	 * Each connectivity-change broadcast restarts detection, unless a detection is already
	 * running.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	s_logger.d("Network reachability changed!");
	        detect();
	    }
	}

	/**
	 * With an active network, the state becomes VERIFY_REACHABLE_MAIN and the main URL is tried
	 * with the quick timeout. With no network, a first-ever check sets NONE at once, and the same
	 * main GET still runs under VERIFY_UNREACHABLE_MAIN, so a success corrects the status to OK.
	 * stopPing runs first so no further timer pings start during the new sequence.
	 */
	private void detect()
	{
		if (m_detecting == false)
    	{
    		m_detecting = true;
    		stopPing();

    		if (reachabilityCheck())
    		{
    			m_networkDetectionState = DetectionState.VERIFY_REACHABLE_MAIN;
    		}
    		else
    		{
    			if (m_status == Status.UNKNOWN)
    			{
    				setStatus(Status.NONE);
    			}

    			m_networkDetectionState = DetectionState.VERIFY_UNREACHABLE_MAIN;
    		}
        	verifyReachability(MAIN_NETWORK_REACHABILITY_CHECK_URL, QUICK_DETECTION_TIMEOUT);
    	}
    }

    /**
     * Returns false when the context, the ConnectivityManager or the active NetworkInfo is
     * missing, or when the network is neither connected nor connecting. m_isWifi is cleared first,
     * so it ends true only after a positive result on a Wi-Fi or Ethernet network.
     */
    private boolean reachabilityCheck()
    {
		m_isWifi = false;
		boolean status = true;
		Context context = ApplicationEnvironment.getComponent().getApplicationContext();

		if(context == null)
		{
			status = false;
		}
		else
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if(connectivityManager == null)
			{
				status = false;
			}
			else
			{
				NetworkInfo net_info = connectivityManager.getActiveNetworkInfo();

				if(net_info == null)
				{
					status = false;
				}
				else if (!net_info.isConnectedOrConnecting())
				{
					status = false;
				}
				else
				{
					if (net_info.getType() == ConnectivityManager.TYPE_WIFI)
					{
						m_isWifi = true;
					}

					if (net_info.getType() == ConnectivityManager.TYPE_ETHERNET)
					{
						m_isWifi = true;
					}
				}
			}
		}

		return status;
    }

    /**
     * Only one timer exists at a time; a second call while one is running changes nothing, not
     * even the state.
     */
    private void startPing()
    {
    	if(m_timer == null)
    	{
    		m_networkDetectionState = DetectionState.PING;
    		m_timer = new Timer(new TimerTask());
    		m_timer.schedule(DETECTION_INTERVAL, true);
    	}
    }

    private void stopPing()
    {
    	if(m_timer != null)
    	{
    		m_timer.cancel();
    		m_timer = null;
    	}
    }

	/**
	 * Each timer tick sends a main-URL GET with the long timeout, and its result arrives in
	 * onReachabilityVerification under the PING state.
	 */
	private class TimerTask implements Runnable
	{
	    @Override
	    public void run()
	    {
			verifyReachability(MAIN_NETWORK_REACHABILITY_CHECK_URL, DETECTION_TIMEOUT);
	    }
	}

	/**
	 * Builds a plain GET with the given timeout and routes its result to
	 * onReachabilityVerification. A bad URL string is logged, and no check is sent.
	 */
	private void verifyReachability(String urlString, double timeout)
	{
		HttpRequest request;

		try
		{
			request = new HttpRequest(new URL(urlString));
		}
		catch (MalformedURLException e)
		{
			s_logger.e("Invalid url: " + urlString);
			return;
		}

		request.timeout = timeout;
		request.method = IHttpRequest.Method.GET;

		NetworkConnection connection = new NetworkConnection(request);
		connection.setCompletionCallback(new NetworkConnectionCallback()
		{
	        @Override
	        public void callback(NetworkConnectionHandle connection)
	        {
	        	onReachabilityVerification(connection);
	        }
		});

		if(m_asyncTaskManager != null && !m_asyncTaskManager.isShutdown())
		{
    		m_asyncTaskManager.execute( connection );
		}
		else
		{
			s_logger.w("AsyncTaskManager is not ready. Queueing networkconnection until AsyncTaskManager is started.");

			if(m_waitingToExecuteQueue == null)
			{
				m_waitingToExecuteQueue = new LinkedList<NetworkConnection>();
			}

			// Add to the front of the queue so the reachability check runs first.
			m_waitingToExecuteQueue.addFirst( connection );
		}
	}

	/**
	 * Any success sets OK, ends detection and stops the timer. On failure the state decides: a
	 * main check the platform expected to pass marks DEAD and tries the backup URL, keeping
	 * detection running; a main check with no platform network marks NONE; a failed backup marks
	 * DEAD and starts the timer; a failed PING check leaves the status as it is.
	 */
	private void onReachabilityVerification(NetworkConnectionHandle connection)
	{
		if(connection.getResponse().getError() == null)
		{
			setStatus(Status.OK);
			m_detecting = false;
			stopPing();
		}
		else
		{
			s_logger.d("ERROR %s for detection state %s", connection.getResponse().getError(), m_networkDetectionState);

			switch(m_networkDetectionState)
			{
			case VERIFY_REACHABLE_MAIN:
				setStatus(Status.DEAD);
				// Main network is unreachable, so check the backup network.
				// If that fails as well, keep pinging periodically.
				m_networkDetectionState = DetectionState.VERIFY_REACHABLE_BACKUP;
				verifyReachability(BACKUP_NETWORK_REACHABILITY_CHECK_URL, DETECTION_TIMEOUT);
				return;

			case VERIFY_UNREACHABLE_MAIN:
				setStatus(Status.NONE);
				break;

			case VERIFY_REACHABLE_BACKUP:
				setStatus(Status.DEAD);
				startPing();
				break;

			default:
				break;
			}

			m_detecting = false;
		}
	}

	/**
	 * Logs every call, but broadcasts the change notification only when the value differs, so
	 * repeated DEAD results during pings send nothing.
	 */
	private void setStatus( Status status )
	{
		s_logger.i("Status change %s -> %s", m_status, status);
		if(status != m_status)
		{
			m_status = status;
			Utility.sendBroadcast("nimble.notification.networkStatusChanged", null /*userInfo*/);
		}
	}

	/**
	 * Does nothing while a pool exists. A new pool takes the queued connections in queue order, so
	 * reachability checks added with addFirst are submitted before ordinary requests.
	 */
	private void startupTaskManager()
	{
    	if( m_asyncTaskManager == null )
    	{
    		m_asyncTaskManager = Executors.newFixedThreadPool( MAX_CONCURRENT_THREADS );

    		if(m_waitingToExecuteQueue != null && !m_waitingToExecuteQueue.isEmpty())
    		{
    			s_logger.w("NetworkConnections waiting to execute on new AsyncTaskManager. Executing.");
    			NetworkConnection queuedConnection = null;

    			while(!m_waitingToExecuteQueue.isEmpty())
    			{
    				queuedConnection = m_waitingToExecuteQueue.poll();
    				s_logger.w("Executing request URL: " + queuedConnection.getRequest().url.toString());

    				m_asyncTaskManager.execute(queuedConnection);
    			}
    		}
    	}
    }

    /**
     * shutdownNow attempts to interrupt running tasks and returns those that never started. Every
     * task was submitted as a NetworkConnection, so each one is cast and cancelled rather than
     * requeued. The call then blocks for up to 60 seconds; if interrupted, it retries shutdownNow
     * and restores the interrupt flag. The field is cleared either way, so startupTaskManager
     * builds a fresh pool.
     */
    private void shutdownTaskManager()
    {
    	if(m_asyncTaskManager != null)
    	{
        	try
        	{
        		List<Runnable> outstandings = m_asyncTaskManager.shutdownNow();

        		if( !outstandings.isEmpty() )
        		{
        			for( Runnable r : outstandings )
        			{
        				NetworkConnection nc = (NetworkConnection)r;
        				nc.cancel();
        			}
        		}

        		m_asyncTaskManager.awaitTermination(60, TimeUnit.SECONDS);
    		}
    		catch (InterruptedException e)
    		{
    			m_asyncTaskManager.shutdownNow();
    			Thread.currentThread().interrupt();
    		}

    		m_asyncTaskManager = null;
    	}
    }
}

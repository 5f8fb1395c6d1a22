/*
 * Wraps a main-looper Handler around one action; each schedule replaces any run still pending.
 */
package com.ea.nimble;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action on the main looper after a delay, once or repeatedly until cancelled.
 */

public class Timer
{
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final Runnable m_action;
	private Runnable m_task;

	public Timer(Runnable action)
	{
		m_action = action;
	}

	public synchronized void schedule(double seconds, final boolean repeats)
	{
		cancel();

		// Converts seconds to milliseconds: 1.5 becomes 1500.
		final long delay = (long) (seconds * 1000);
		m_task = new Runnable()
		{
			@Override
			public void run()
			{
				if (repeats)
				{
					// The next run is posted before the action runs, so the period counts from
					// each start. An action that calls cancel removes that very post, because it
					// is the same runnable as m_task.
					m_handler.postDelayed(this, delay);
				}
				m_action.run();
			}
		};
		m_handler.postDelayed(m_task, delay);
	}

	public synchronized void cancel()
	{
		if (m_task != null)
		{
			m_handler.removeCallbacks(m_task);
			m_task = null;
		}
	}
}

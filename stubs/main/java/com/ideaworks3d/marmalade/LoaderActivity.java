/*
 * Stand-in for the game engine's loader activity. The engine itself (its native loader, its GL views and
 * the game it runs) is a host program and is not rebuilt here: this plain Activity only gives the game's
 * activity what it uses, a root layout holding m_FrameLayout, the view the engine draws the game into.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class LoaderActivity extends Activity
{
	protected FrameLayout m_FrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout root = new FrameLayout(this);
		m_FrameLayout = new FrameLayout(this);
		root.addView(m_FrameLayout);
		setContentView(root);
	}
}

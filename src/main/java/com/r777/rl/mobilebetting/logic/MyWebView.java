/*
 * A WebView that passes on only the first pointer's touches. After a double tap it swallows touch
 * events for the double-tap timeout, so the page does not act on them. A GestureDetector sets the
 * flag and timestamp that onTouchEvent checks.
 */
package com.r777.rl.mobilebetting.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MyWebView extends WebView
{
	private GestureDetector  _gestureDetector       = null;
	private AtomicBoolean    _mPreventAction        = new AtomicBoolean(false);
	private AtomicLong       _mPreventActionTime    = new AtomicLong(0);


	public MyWebView(Context context)
	{
		super(context);
		Init(context);
	}

	public MyWebView(Context context,AttributeSet set)
	{
		super(context,set);
		Init(context);
	}
	public MyWebView(Context context,AttributeSet set,int defStyle)
	{
		super(context,set,defStyle);
		Init(context);
	}

	private void Init(Context context)
	{
		
		clearCookies();
		
		// This setting is static in WebView, so it applies to every WebView in the process.
		this.setWebContentsDebuggingEnabled(false);

		_gestureDetector = new GestureDetector(context, new GestureListener());


	}

	private void clearCookies()
	{
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Touches of pointers other than the first are consumed without being passed on
		boolean bRet = true;

		// For a second finger's ACTION_POINTER_DOWN the index bits give 1; plain actions such as
		// ACTION_MOVE give 0.
		final int     index  = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		final int     point  = ev.getPointerId(index);

		if (point == 0)
		{
			_gestureDetector.onTouchEvent(ev);
			if (_mPreventAction.get())
			{
				// With a 300 ms timeout and a double tap at t=1000, an event at t=1250 is
				// swallowed, while one at t=1350 clears the flag and reaches the WebView.
				if (System.currentTimeMillis() - _mPreventActionTime.get() <= ViewConfiguration.getDoubleTapTimeout())
					return true;

				else
				{
					_mPreventAction.set(false);
				}
			}
			bRet = super.onTouchEvent(ev);
		}

		return bRet;
	}

	//================  Suppressing touches right after a double tap ================ //
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			_mPreventAction.set(true);
			_mPreventActionTime.set(System.currentTimeMillis());
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			// Called for the down, moves and up of the second tap, so the suppression window runs
			// from the last of them.
			_mPreventAction.set(true);
			_mPreventActionTime.set(System.currentTimeMillis());
			return true;
		}
	}
}

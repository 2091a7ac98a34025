/*
 * Repeating timer on the main looper, so onTimer runs on the UI thread. startTimer cancels any
 * running timer and posts a new TimerRunnable, which ticks once right away and then reposts itself
 * every mDelayMillis.
 */
package com.belrazo.mxcb;

import android.os.Handler;
import android.os.Looper;

public class MXUITimer extends Handler {

	private TimerRunnable 			mTimerRun;
	private int   					mDelayMillis;
	private OnTimerListener 		mListener;
	
	public MXUITimer() {
		super(Looper.getMainLooper());
	}
	
	public static interface OnTimerListener {
		public void onTimer();
	}
	
	private class TimerRunnable implements Runnable {

		@Override
		public void run() {
			if (mListener != null) {
				mListener.onTimer();
			}
			
			// Post this runnable again while it is still the timer's
			if (mTimerRun == this) {
	        	postDelayed(this, mDelayMillis);
			}
		}

	}
	
	public void startTimer(OnTimerListener listener, int milliSeconds) {
		
		if (mTimerRun != null) {
			stopTimer();
		}
		
		mListener = listener;
		mDelayMillis = milliSeconds;
		
		if (mTimerRun == null) {
    		mTimerRun = new TimerRunnable();
    	} 
    	
    	post(mTimerRun);
	}
	
	/**
	 * Clearing mTimerRun also stops a runnable that is mid-run, because its identity check then
	 * fails and it does not repost.
	 */
	public void stopTimer() {
		removeCallbacks(mTimerRun);
		mTimerRun = null;
	}
	
	
}

/*
 * Moves native messages onto the Android main thread: postMessage, callable from any thread,
 * queues a runnable on a main-looper Handler that passes the same four values to the native
 * onPostMessageAtUiThread. The Handler sits in a lazily built singleton whose synchronized
 * getInstance yields one instance.
 */
package com.belrazo.mxcb;

import android.os.Handler;
import android.os.Looper;

public class MXJniUtils
{
	private native void onPostMessageAtUiThread(long srcObj, long msg, long wParam,
		long lParam);

	public MXJniUtils()
	{

	}

	public void postMessage(final long srcObj, final long msg, final long wParam, final long lParam)
	{
		HandlerOnUIThread.getInstance().post(new Runnable() {
			@Override
			public void run() {
				onPostMessageAtUiThread(srcObj, msg, wParam, lParam);
			}
		});
	}
	
	private static class HandlerOnUIThread {
		private static HandlerOnUIThread m_instance = null;
		private Handler m_handler = null;
		private HandlerOnUIThread() {
			m_handler = new Handler(Looper.getMainLooper());
		}

		public synchronized static HandlerOnUIThread getInstance() {
			if (m_instance == null) {
				m_instance = new HandlerOnUIThread();
			}
			return m_instance;
		}

		public void post(Runnable r) {
			m_handler.post(r);
		}
	}
}

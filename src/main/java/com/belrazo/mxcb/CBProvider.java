/*
 * Declares the abstract API of a conference provider, with int-coded enums for tools, errors and
 * status, plus listener and callback interfaces. One instance is shared process-wide: getInstance
 * lazily creates an MXCBProvider and keeps returning it until releaseInstance clears it and calls
 * cleanup.
 */
package com.belrazo.mxcb;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

public abstract class CBProvider 
{	
	public enum CBToolType {
				
		NONE(0),
		PEN(1),
		ARROW(2),
		ERASER(3);
		
		private int mValue;
		private CBToolType(int value)
		{
			this.mValue = value;
		}
				
		public int getValue()	{ return mValue; };
												
		/**
		 * Linear scan matching getValue(), so any unmatched int, e.g. 7, yields NONE instead of
		 * the exception thrown by the built-in valueOf(String).
		 */
		public static CBToolType valueOf(int value)
		{
			CBToolType[] items = CBToolType.values();
			for (CBToolType item:items)
				if (item.getValue() == value) return item;
			return CBToolType.NONE;
		}
	};
	
	/**
	 * Codes are sparse (9, 13, 206, 500), so lookup goes by stored value, never by ordinal.
	 */
	public enum CBErrorCode
	{
		PENDING_CALL(-2),
		INVALID_PARAM(-1),
		NO_ERROR(0),
		TIMEOUT_JOINSERVER(1),
		INVALID_STATE(2),				
		NETWORK_PROXY_FAILED(9),
		NETWORK_PROXY_PASSWD(13),
		START_CB_DENIED(206),
		STOP_CB_DENIED(207),
		INVALID_DSID(208),
		INTERNAL_SERVER(500),
		UNKOWN_ERROR(1000);
		
		private int mValue;
		private CBErrorCode(int value) 
		{
			this.mValue = value;
		}
		
		public int getValue() { return mValue;};
		
		/**
		 * valueOf(208) gives INVALID_DSID, while an unlisted code such as 404 falls back to
		 * UNKOWN_ERROR.
		 */
		public static CBErrorCode valueOf(int value)
		{
			CBErrorCode[] items = CBErrorCode.values();
			for (CBErrorCode item:items)
				if (item.getValue() == value) return item;
			return CBErrorCode.UNKOWN_ERROR;
		}
	};
	
	public enum CBStatus {
		None(0),
		JOINING(1),
		JOINED(2),
		LEAVING(3);		
		
		private int mValue;
		private CBStatus(int value) 
		{
			this.mValue = value;
		}
		
		public int getValue() { return mValue;};
		
		/**
		 * Any value outside 0 to 3 maps to None.
		 */
		public static CBStatus valueOf(int value)
		{
			CBStatus[] items = CBStatus.values();
			for (CBStatus item:items)
				if (item.getValue() == value) return item;
			return CBStatus.None;
		}
	};
	
	public static interface OnCBEventListener
	{
	
		public void onCBStatusNotification(CBProvider cb, CBStatus status);
		public void onCBOpenUrl(CBProvider cb);
		public void onCBSwitchTool(CBProvider cb, CBToolType toolId);
		public void onCBControllerNotification(CBProvider cb, String rosterId);
		public void onCBErrorNotification(CBProvider cb,  CBErrorCode error);
		public void onCBConnectionNotification(CBProvider cb,  boolean connected);		
	}
	
	public static interface ApiCallback
	{
		public void onSuccess();
		public void onFailed(CBErrorCode errCode);
	}
	
	/**
	 * The field is cleared before cleanup() so it no longer names the instance being torn down,
	 * and a later getInstance builds a fresh one; it does nothing when no instance exists.
	 */
	public static void releaseInstance()
	{
		if (smCBProvider != null)
		{
			CBProvider p = smCBProvider;
			smCBProvider = null;
			p.cleanup();
		}
	}
	
	/**
	 * Context and listener are used only when no instance exists, and later calls ignore them; if
	 * the MXCBProvider constructor throws, the field stays null.
	 */
	public static CBProvider getInstance(Context context, OnCBEventListener listener) throws Exception
	{
        if (smCBProvider == null) {
        	smCBProvider = new MXCBProvider(context, listener);
        }
        return smCBProvider;
	}
		
	public abstract void init(String name, int brandColor);
	public abstract void startCBConference(MXCBConfConfig config,NetworkProxy proxy, String url, ApiCallback cb);
	public abstract void joinCBConference(MXCBConfConfig config, NetworkProxy proxy, ApiCallback cb);
	public abstract void stopCBConference(ApiCallback cb);
	public abstract void requestStopCBConference(ApiCallback cb);
	public abstract void openCBUrl(String strUrl, ApiCallback cb);
	public abstract void assignControl(String rosterId, ApiCallback cb);
	public abstract void selectTool(CBToolType toolType, ApiCallback cb);
	public abstract void startRecording(final ApiCallback cb);
    public abstract void stopRecording(ApiCallback cb);    
	public abstract WebView getWebView();
	public abstract String getDsId();
	public abstract String getCBController();
	public abstract void cleanup();
	private static CBProvider smCBProvider = null;		
}

package com.belrazo.mxtp;

/**
 * The conference that a co-browse session belongs to.
 */
public class TPConfig
{
	/**
	 * Every field starts as an empty string, so a new config holds no nulls.
	 */
	public String meetId = "";
	public String rosterId = "";
	public String serverUrl = "";
	public String token = "";

	@Override
	public String toString() {
		// token is left out of this text.
		return "TPConfig={[meetId=" + meetId + "] [rosterId=" + rosterId + "] [serverUrl=" + serverUrl + "]}";
	}
}

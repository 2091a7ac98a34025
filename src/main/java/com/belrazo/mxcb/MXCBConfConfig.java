/*
 * Mutable settings holder for the provider's start and join calls; toString prints tpConfig, dsId
 * and isStartCB but leaves out serverHost.
 */
package com.belrazo.mxcb;

import com.belrazo.mxtp.TPConfig;

public class MXCBConfConfig
{
	public TPConfig tpConfig = new TPConfig();
    public String dsId = "";
	public boolean isStartCB;
	public String serverHost = "";

	@Override
	public String toString() {
		return "MXCBConfConfig={tpConfig:" + tpConfig.toString() + "} {[dsId=" + dsId + "] [isStartCB="
			   + isStartCB + "]}";
	}
}

/*
 * Lists the log levels that can be passed to MXTracer.outputNativeLog.
 */
package com.belrazo.mxtracer;

public enum MXLogLevel
{
	Info
}

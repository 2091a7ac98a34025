package com.belrazo.mxtp;

/**
 * The network proxy handed to start and join a conference.
 */
public class NetworkProxy
{
}

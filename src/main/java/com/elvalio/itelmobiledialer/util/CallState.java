/*
 * Plain enum; the constants carry no data or transition rules.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * The state of the engine's one call. READY means no call.
 */
public enum CallState
{
	READY, CALLING, RINGING, INCOMING, CONNECTED
}

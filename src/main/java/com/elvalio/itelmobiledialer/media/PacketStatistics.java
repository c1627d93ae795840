/*
 * Every method is synchronized on the class, so the receiving thread and the call screen never see
 * half an update. lastSequence is -1 until the first packet, which sets the baseline without
 * counting anything as missing.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * Counts the RTP packets of the current call as they arrive: those received, and those missing by
 * the gaps in their sequence numbers. The call screen reads and resets both every few seconds.
 */
public final class PacketStatistics
{
	private static int received;
	private static int missing;
	private static int lastSequence = -1;

	private PacketStatistics()
	{
	}

	/** Counts one received packet with this 16-bit sequence number; a jump forward counts the skipped ones as missing. */
	public static synchronized void packetReceived(int sequence)
	{
		received++;
		if (lastSequence >= 0)
		{
			// The mask handles wraparound: from 65535 to 0 gives (0 - 65535 - 1) & 0xFFFF = 0
			// missing, and from 10 to 14 gives 3 missing.
			int gap = (sequence - lastSequence - 1) & 0xFFFF;
			// A gap of half the sequence space or more is a late or repeated packet, not a loss.
			if (gap < 0x8000)
			{
				missing += gap;
			}
			else
			{
				// lastSequence is kept, so a late packet does not move the baseline back, although
				// it still counts as received.
				return;
			}
		}
		lastSequence = sequence;
	}

	/** Starts counting a new stream. */
	public static synchronized void reset()
	{
		received = 0;
		missing = 0;
		lastSequence = -1;
	}

	public static synchronized int getReceivedPacketCount()
	{
		return received;
	}

	public static synchronized int getMissingPacketCount()
	{
		return missing;
	}

	public static synchronized void resetReceivedPacketCount()
	{
		received = 0;
	}

	public static synchronized void resetMissingPacketCount()
	{
		missing = 0;
	}
}

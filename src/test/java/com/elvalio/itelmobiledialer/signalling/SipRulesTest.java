/*
 * Checks the pure helpers the call engine relies on by feeding literal input and checking the
 * result: SipMessage parsing and response building, the SDP audio address reader,
 * PacketStatistics' loss count and the G711 round trip. PacketStatistics is static, so its test
 * resets it first.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.media.PacketStatistics;
import com.elvalio.itelmobiledialer.signalling.SIPProvider.SipMessage;

import org.junit.Test;

import java.net.InetSocketAddress;

/** The rules the calls rest on: SIP text, SDP addresses, packet counting and the PCMU codec. */
public class SipRulesTest
{
	@Test
	public void parsesCompactHeadersAndCutsTheBodyAtContentLength()
	{
		// Mixes compact header names (v, f, t, i, l) with full ones, and the lookups below use
		// other spellings and case. The parser must therefore map both forms to one name. l: 4
		// limits the body to "body" and drops EXTRA.
		SipMessage m = SipMessage.parse("INVITE sip:2002@10.0.0.1 SIP/2.0\r\nv: SIP/2.0/UDP a:1;branch=z9hG4bK1\r\n"
				+ "Via: SIP/2.0/UDP b:2;branch=z9hG4bK2\r\nf: \"Ann\" <sip:1001@10.0.0.1>;tag=abc;x=1\r\n"
				+ "t: <sip:2002@10.0.0.1>\r\ni: call-1\r\nCSeq: 7 INVITE\r\nl: 4\r\n\r\nbodyEXTRA");
		assertTrue(m.isRequest());
		assertEquals("INVITE", m.method());
		assertEquals("call-1", m.header("call-id"));
		assertEquals("body", m.body);
		assertEquals(7, m.cseqNumber());
		assertEquals("1001", SipMessage.user(m.header("From")));
		assertEquals("abc", SipMessage.tag(m.header("From")));
		assertNull(SipMessage.tag(m.header("To")));
		// Text with no SIP start line gives null, not an exception.
		assertNull(SipMessage.parse("RTP garbage"));

		// The response keeps both Via lines in their order and adds the given tag to To, which had
		// none.
		String response = m.response(180, "Ringing", "xyz").toString();
		assertTrue(response.startsWith("SIP/2.0 180 Ringing\r\nVia: SIP/2.0/UDP a:1;branch=z9hG4bK1\r\n"
				+ "Via: SIP/2.0/UDP b:2;branch=z9hG4bK2\r\n"));
		assertTrue(response.contains("To: <sip:2002@10.0.0.1>;tag=xyz\r\n"));
		SipMessage parsed = SipMessage.parse(response);
		assertEquals(180, parsed.status());
		assertEquals("INVITE", parsed.cseqMethod());
		assertEquals("tagged once", "xyz", SipMessage.tag(parsed.response(200, "OK", "other").header("To")));
	}

	@Test
	public void readsTheAudioAddressOfAnSdpBody()
	{
		assertEquals(new InetSocketAddress("10.1.2.3", 4000), SIPProvider.Sdp.audioAddress(
				"v=0\r\nc=IN IP4 10.1.2.3\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\n"));
		assertNull(SIPProvider.Sdp.audioAddress("v=0\r\nc=IN IP4 10.1.2.3\r\nm=video 4000 RTP/AVP 96\r\n"));
		assertNull(SIPProvider.Sdp.audioAddress(null));
	}

	@Test
	public void countsMissingPacketsBySequenceGapsAcrossTheWrap()
	{
		PacketStatistics.reset();
		// 65535 is followed by 2, so the counter must wrap the 16-bit sequence and count 0 and 1
		// as lost. The late 1 and then the 3, which follows 2, add no gap, while all five count as
		// received.
		PacketStatistics.packetReceived(65534);
		PacketStatistics.packetReceived(65535);
		PacketStatistics.packetReceived(2);
		PacketStatistics.packetReceived(1);
		PacketStatistics.packetReceived(3);
		assertEquals(5, PacketStatistics.getReceivedPacketCount());
		assertEquals("0 and 1 were skipped; the late 1 is no new loss", 2, PacketStatistics.getMissingPacketCount());
	}

	@Test
	public void pcmuKeepsASampleWithinItsStep()
	{
		for (int sample : new int[] { 0, 100, -100, 1000, -1000, 20000, -32768, 32767 })
		{
			int back = SIPProvider.G711.decode(SIPProvider.G711.encode((short) sample));
			// The allowed error grows with the sample: 8 for small values, 1250 for 20000 and 2048
			// for -32768.
			assertTrue(sample + " came back as " + back, Math.abs(back - sample) <= Math.max(8, Math.abs(sample) / 16));
		}
	}
}

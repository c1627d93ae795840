/*
 * Acts as a second SIP user over UDP that the app can call or be called by. The constructor binds
 * SIP and RTP sockets on free local ports and blocks until the server answers its REGISTER with a
 * 200. send adds Content-Length, receive waits for a given first line, respond builds a reply from
 * a request, and request sends in a dialog. One CSeq counter rises across all requests. close
 * frees both sockets.
 */
package com.elvalio.itelmobiledialer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The other user of a run: a plain SIP socket that registers with the stand-in server and sends
 * and receives raw SIP text through it, plus an RTP socket for its media.
 */
public final class SipPeer implements AutoCloseable
{
	public final String user;
	public final DatagramSocket socket;
	public final DatagramSocket rtp;
	private final InetSocketAddress server;
	/**
	 * Every REGISTER or request takes the next number, whatever dialog it belongs to.
	 */
	private int cseq = 1;

	public SipPeer(String user, int serverPort) throws Exception
	{
		this.user = user;
		server = new InetSocketAddress("127.0.0.1", serverPort);
		// Port 0 lets the system pick a free port; the chosen port appears in Via and, for RTP, in
		// the SDP.
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		send("REGISTER sip:127.0.0.1 SIP/2.0\r\n" + via() + "From: <sip:" + user + "@127.0.0.1>;tag=r" + user
				+ "\r\nTo: <sip:" + user + "@127.0.0.1>\r\nCall-ID: reg-" + user + "\r\nCSeq: " + (cseq++)
				+ " REGISTER\r\nExpires: 120\r\n", "");
		// The CSeq line holding REGISTER shows the 200 answers this registration and not some
		// other request.
		if (!receive("SIP/2.0 200").contains("REGISTER"))
		{
			throw new IllegalStateException("not registered");
		}
	}

	public String via()
	{
		// nanoTime makes each branch differ, so every request starts its own transaction.
		return "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime() + "\r\n";
	}

	/** Sends a message: head lines ending in CRLF, then the body; Content-Length is added. */
	public void send(String head, String body) throws Exception
	{
		// Content-Length counts UTF-8 bytes, not characters, so bodies with non-ASCII text are
		// still measured correctly.
		byte[] data = (head + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body)
				.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, server));
	}

	/** Waits up to 10 s for a message whose first line starts with this text, skipping others. */
	public String receive(String firstLine) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// 65535 bytes holds the largest possible UDP datagram.
		byte[] buffer = new byte[65535];
		while (System.currentTimeMillis() < end)
		{
			// The time left becomes the socket timeout, at least 1 ms, because a timeout of 0
			// would wait forever.
			socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try
			{
				socket.receive(packet);
			}
			catch (SocketTimeoutException e)
			{
				break;
			}
			String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// Messages with other first lines are dropped, not queued, so a later receive never
			// sees them.
			if (text.startsWith(firstLine))
			{
				return text;
			}
		}
		throw new AssertionError("no message starting with " + firstLine);
	}

	/** A header's value in a message's text. */
	public static String header(String message, String name)
	{
		for (String line : message.split("\r\n"))
		{
			// Compares "name:" at the start of each line case-insensitively and returns the first
			// match trimmed; null if no line matches.
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
			{
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	/** A response to a request's text, with its Vias, From, To (tagged), Call-ID and CSeq. */
	public String respond(String request, int status, String reason, String body) throws Exception
	{
		StringBuilder head = new StringBuilder("SIP/2.0 " + status + " " + reason + "\r\n");
		// Only the head is scanned; splitting at the blank line leaves the request body out.
		for (String line : request.split("\r\n\r\n")[0].split("\r\n"))
		{
			String lower = line.toLowerCase();
			if (lower.startsWith("via:") || lower.startsWith("from:") || lower.startsWith("call-id:")
					|| lower.startsWith("cseq:"))
			{
				head.append(line).append("\r\n");
			}
			else if (lower.startsWith("to:"))
			{
				// A To without a tag gets ";tag=p" plus this user; a To that already has a tag is
				// echoed unchanged.
				head.append(line.contains(";tag=") ? line : line + ";tag=p" + user).append("\r\n");
			}
		}
		// An empty body gets no Content-Type.
		if (body.length() > 0)
		{
			head.append("Content-Type: application/sdp\r\n");
		}
		send(head.toString(), body);
		// Returns the head without Content-Length, so a caller can read the tags that were sent.
		return head.toString();
	}

	/** A request to another user, in a dialog given by its Call-ID and tags. */
	public void request(String method, String to, String callId, String fromTag, String toTag, String extraHead,
			String body) throws Exception
	{
		// toTag is null for a request that opens a dialog; CSeq is taken from the shared counter,
		// not per dialog.
		send(method + " sip:" + to + "@127.0.0.1 SIP/2.0\r\n" + via() + "Max-Forwards: 70\r\nFrom: <sip:" + user
				+ "@127.0.0.1>;tag=" + fromTag + "\r\nTo: <sip:" + to + "@127.0.0.1>"
				+ (toTag == null ? "" : ";tag=" + toTag) + "\r\nCall-ID: " + callId + "\r\nCSeq: " + (cseq++) + " "
				+ method + "\r\n" + extraHead, body);
	}

	/** An SDP body offering PCMU on this peer's RTP port. */
	public String sdp()
	{
		// Payload type 0 with the rtpmap line offers PCMU at 8000 Hz only.
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort()
				+ " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
	}

	@Override
	public void close()
	{
		socket.close();
		rtp.close();
	}
}

/*
 * Stand-in for the operator's SIP server, for runs and tests of the app: it is not the operator's
 * server. A small UDP registrar and stateless proxy: REGISTER stores where a user is reached (the
 * address the request came from); every other request goes to the user in its request URI, with
 * this server's Via on top, and every response goes back along its Vias.
 *
 * Presence: requests to the service user "presence" are this server's own. A PUBLISH there stores
 * the sender's presence document and sends it in a NOTIFY to every subscriber; a SUBSCRIBE there
 * makes the sender a subscriber and sends it the presence of every other user.
 *
 * Run: java stubs/SipServer.java PORT     (prints "listening on PORT" when ready)
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SipServer
{
	private final DatagramSocket socket;
	private final String host;
	/** Registered users and where they are reached. */
	private final Map<String, InetSocketAddress> users = new ConcurrentHashMap<>();
	/** The last presence document each user published. */
	private final Map<String, String> presence = new ConcurrentHashMap<>();
	/** The users who subscribed to presence. */
	private final Set<String> subscribers = ConcurrentHashMap.newKeySet();
	private int notifySequence;

	SipServer(int port) throws Exception
	{
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		host = "127.0.0.1:" + socket.getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		SipServer server = new SipServer(Integer.parseInt(args[0]));
		System.out.println("listening on " + server.socket.getLocalPort());
		System.out.flush();
		server.run();
	}

	void run() throws Exception
	{
		byte[] buffer = new byte[65535];
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			try
			{
				handle(Message.parse(text), (InetSocketAddress) packet.getSocketAddress());
			}
			catch (RuntimeException e)
			{
				System.err.println("dropped a message: " + e);
			}
		}
	}

	void handle(Message m, InetSocketAddress from) throws Exception
	{
		if (m.isResponse())
		{
			forwardResponse(m);
			return;
		}
		String method = m.startLine.substring(0, m.startLine.indexOf(' '));
		if (method.equals("REGISTER"))
		{
			String user = user(m.header("To"));
			if ("0".equals(m.header("Expires")))
			{
				users.remove(user);
			}
			else
			{
				users.put(user, from);
			}
			Message ok = m.response(200, "OK");
			ok.add("Expires", m.header("Expires") == null ? "3600" : m.header("Expires"));
			send(ok, from);
			return;
		}
		if (user(m.startLine.split(" ")[1]).equals("presence"))
		{
			presence(method, m, from);
			return;
		}
		forwardRequest(m, from);
	}

	/** The presence service: PUBLISH and SUBSCRIBE addressed to the user "presence". */
	void presence(String method, Message m, InetSocketAddress from) throws Exception
	{
		String sender = user(m.header("From"));
		if (method.equals("PUBLISH"))
		{
			presence.put(sender, m.body);
			send(m.response(200, "OK"), from);
			for (String subscriber : subscribers)
			{
				if (!subscriber.equals(sender))
				{
					notify(subscriber, sender);
				}
			}
		}
		else if (method.equals("SUBSCRIBE"))
		{
			subscribers.add(sender);
			send(m.response(200, "OK"), from);
			for (String publisher : presence.keySet())
			{
				if (!publisher.equals(sender))
				{
					notify(sender, publisher);
				}
			}
		}
		else
		{
			send(m.response(405, "Method Not Allowed"), from);
		}
	}

	/** Sends one user's presence document to a subscriber. */
	void notify(String subscriber, String publisher) throws Exception
	{
		InetSocketAddress target = users.get(subscriber);
		if (target == null)
		{
			return;
		}
		int n = ++notifySequence;
		Message notify = new Message("NOTIFY sip:" + subscriber + "@" + host + " SIP/2.0");
		notify.add("Via", "SIP/2.0/UDP " + host + ";branch=z9hG4bKn" + n);
		notify.add("From", "<sip:" + publisher + "@" + host + ">;tag=p" + n);
		notify.add("To", "<sip:" + subscriber + "@" + host + ">");
		notify.add("Call-ID", "presence-" + n + "@" + host);
		notify.add("CSeq", n + " NOTIFY");
		notify.add("Event", "presence");
		notify.add("Subscription-State", "active");
		notify.add("Content-Type", "application/pidf+xml");
		notify.body = presence.get(publisher);
		send(notify, target);
	}

	/** Sends a request on to the user in its request URI, or answers 404 when that user is not registered. */
	void forwardRequest(Message m, InetSocketAddress from) throws Exception
	{
		String method = m.startLine.substring(0, m.startLine.indexOf(' '));
		InetSocketAddress target = users.get(user(m.startLine.split(" ")[1]));
		if (target == null)
		{
			if (!method.equals("ACK"))
			{
				send(m.response(404, "Not Found"), from);
			}
			return;
		}
		// The sender's Via learns where the request really came from (RFC 3581), so that the
		// response finds its way back.
		String via = m.header("Via");
		via = via.replace(";rport", "") + ";received=" + from.getAddress().getHostAddress() + ";rport=" + from.getPort();
		m.replaceFirst("Via", via);
		m.addFirst("Via", "SIP/2.0/UDP " + host + ";branch=z9hG4bK" + Integer.toHexString(via.hashCode()));
		send(m, target);
	}

	/** Takes this server's Via off a response and sends it to the next one. */
	void forwardResponse(Message m) throws Exception
	{
		m.removeFirst("Via");
		String via = m.header("Via");
		if (via == null)
		{
			return;
		}
		String hostPort = via.split("\\s+")[1].split(";")[0];
		String address = param(via, "received");
		String port = param(via, "rport");
		if (address == null)
		{
			address = hostPort.split(":")[0];
		}
		if (port == null || port.isEmpty())
		{
			port = hostPort.contains(":") ? hostPort.split(":")[1] : "5060";
		}
		send(m, new InetSocketAddress(address, Integer.parseInt(port)));
	}

	void send(Message m, SocketAddress to) throws Exception
	{
		byte[] data = m.toString().getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, to));
	}

	static String param(String header, String name)
	{
		for (String part : header.split(";"))
		{
			String[] kv = part.trim().split("=", 2);
			if (kv[0].equals(name))
			{
				return kv.length > 1 ? kv[1] : "";
			}
		}
		return null;
	}

	/** The user part of a SIP URI or address: "sip:1001@host" gives 1001. */
	static String user(String address)
	{
		int start = address.indexOf("sip:") + 4;
		int end = start;
		while (end < address.length() && "@>;:".indexOf(address.charAt(end)) < 0)
		{
			end++;
		}
		return address.substring(start, end);
	}

	/** A SIP message: start line, headers in order, body. */
	static final class Message
	{
		final String startLine;
		final List<String[]> headers = new ArrayList<>();
		String body = "";

		Message(String startLine)
		{
			this.startLine = startLine;
		}

		static Message parse(String text)
		{
			int end = text.indexOf("\r\n\r\n");
			String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
			Message m = new Message(lines[0]);
			for (int i = 1; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				if (colon > 0)
				{
					m.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
				}
			}
			if (end >= 0)
			{
				m.body = text.substring(end + 4);
			}
			return m;
		}

		boolean isResponse()
		{
			return startLine.startsWith("SIP/2.0 ");
		}

		String header(String name)
		{
			for (String[] h : headers)
			{
				if (h[0].equalsIgnoreCase(name))
				{
					return h[1];
				}
			}
			return null;
		}

		void add(String name, String value)
		{
			headers.add(new String[] { name, value });
		}

		void addFirst(String name, String value)
		{
			headers.add(0, new String[] { name, value });
		}

		void replaceFirst(String name, String value)
		{
			for (String[] h : headers)
			{
				if (h[0].equalsIgnoreCase(name))
				{
					h[1] = value;
					return;
				}
			}
		}

		void removeFirst(String name)
		{
			for (int i = 0; i < headers.size(); i++)
			{
				if (headers.get(i)[0].equalsIgnoreCase(name))
				{
					headers.remove(i);
					return;
				}
			}
		}

		Message response(int status, String reason)
		{
			Message r = new Message("SIP/2.0 " + status + " " + reason);
			for (String[] h : headers)
			{
				String n = h[0];
				if (n.equalsIgnoreCase("Via") || n.equalsIgnoreCase("From") || n.equalsIgnoreCase("To")
						|| n.equalsIgnoreCase("Call-ID") || n.equalsIgnoreCase("CSeq"))
				{
					r.add(n, h[1]);
				}
			}
			return r;
		}

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder(startLine).append("\r\n");
			for (String[] h : headers)
			{
				if (!h[0].equalsIgnoreCase("Content-Length"))
				{
					s.append(h[0]).append(": ").append(h[1]).append("\r\n");
				}
			}
			s.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
			return s.append(body).toString();
		}
	}
}

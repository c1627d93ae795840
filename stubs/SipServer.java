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
 * Groups: requests to the service user "groups" are this server's own too. A MESSAGE there with
 * X-Group-Action create, rename, add, remove or leave changes a group (create answers with its
 * X-Group-Id; only the group's admin removes others), and every member, old and new, hears of the
 * change in a MESSAGE from "groups" (Content-Type application/x-group-info: the event, who did it,
 * who it concerns, the name, the admin and the members). A MESSAGE to the user "group-ID" goes on
 * to every other member of that group, with X-Group-Id.
 *
 * HTTP, on the same port number over TCP: POST /file (the body is the file) answers the file's id
 * and GET /file/ID gives it back; POST /upload?user=U (multipart/form-data) stores U's profile
 * picture and GET /picture/U gives it back.
 *
 * Run: java stubs/SipServer.java PORT     (prints "listening on PORT" when ready)
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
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
	/** The groups, by id. */
	private final Map<String, Group> groups = new ConcurrentHashMap<>();
	private int groupSequence;
	/** Files sent through the HTTP side, by id, and profile pictures, by user. */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

	/** A group chat: its name, its admin and its members in the order they joined. */
	static final class Group
	{
		String name;
		final String admin;
		final Set<String> members = new LinkedHashSet<>();

		Group(String name, String admin)
		{
			this.name = name;
			this.admin = admin;
		}
	}

	SipServer(int port) throws Exception
	{
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		host = "127.0.0.1:" + socket.getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		SipServer server = new SipServer(Integer.parseInt(args[0]));
		server.serveHttp();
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
				// The user is bound to the address the REGISTER came from, and its Contact header
				// is ignored. Any Expires other than 0 is ignored too, so the binding never
				// lapses. A standard SIP registrar binds the Contact URIs the request carries and
				// drops each one once its expiry passes.
				users.put(user, from);
			}
			Message ok = m.response(200, "OK");
			// The 200 repeats the requested Expires, or 3600 when none was sent, but nothing
			// enforces it. It also lists no Contact bindings, whereas a SIP registrar's 200 to
			// REGISTER lists the bindings it currently holds for that user.
			ok.add("Expires", m.header("Expires") == null ? "3600" : m.header("Expires"));
			send(ok, from);
			return;
		}
		String target = user(m.startLine.split(" ")[1]);
		if (target.equals("presence"))
		{
			presence(method, m, from);
			return;
		}
		if (target.equals("groups") && method.equals("MESSAGE"))
		{
			groupAction(m, from);
			return;
		}
		if (target.startsWith("group-") && method.equals("MESSAGE"))
		{
			groupMessage(m, from, target.substring(6));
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
			// This 405 carries no Allow header. SIP requires a 405 response to list the methods
			// the server accepts.
			send(m.response(405, "Method Not Allowed"), from);
		}
	}

	/** A change to a group, asked by one of its members (or by anyone, for create). */
	void groupAction(Message m, InetSocketAddress from) throws Exception
	{
		String sender = user(m.header("From"));
		String action = m.header("X-Group-Action");
		List<String> who = new ArrayList<>();
		if (m.header("X-Group-Members") != null)
		{
			for (String n : m.header("X-Group-Members").split(";"))
			{
				if (!n.trim().isEmpty())
				{
					who.add(n.trim());
				}
			}
		}
		Set<String> told = new LinkedHashSet<>();
		Group group;
		String id = m.header("X-Group-Id");
		if ("create".equals(action))
		{
			id = String.valueOf(++groupSequence);
			group = new Group(m.body, sender);
			group.members.add(sender);
			group.members.addAll(who);
			groups.put(id, group);
		}
		else
		{
			group = id == null ? null : groups.get(id);
			if (group == null || !group.members.contains(sender))
			{
				send(m.response(404, "No Such Group"), from);
				return;
			}
			told.addAll(group.members);
			if ("rename".equals(action))
			{
				group.name = m.body;
			}
			else if ("add".equals(action))
			{
				group.members.addAll(who);
			}
			else if ("remove".equals(action) && sender.equals(group.admin))
			{
				group.members.removeAll(who);
			}
			else if ("leave".equals(action))
			{
				who = List.of(sender);
				group.members.remove(sender);
			}
			else
			{
				send(m.response(403, "Forbidden"), from);
				return;
			}
		}
		Message ok = m.response(200, "OK");
		ok.add("X-Group-Id", id);
		send(ok, from);
		told.addAll(group.members);
		for (String member : told)
		{
			boolean gone = !group.members.contains(member);
			groupInfo(member, id, group, "create".equals(action) ? "created" : action, sender, who, gone);
		}
	}

	/** Tells a member (or one who just left the group) of a change to it. */
	void groupInfo(String member, String id, Group group, String event, String by, List<String> who, boolean gone)
			throws Exception
	{
		InetSocketAddress target = users.get(member);
		if (target == null)
		{
			return;
		}
		Message info = request("MESSAGE", member, "groups", "group");
		info.add("X-Group-Id", id);
		info.add("Content-Type", "application/x-group-info");
		info.body = "event=" + event + "\r\nby=" + by + "\r\nwho=" + String.join(";", who) + "\r\nname=" + group.name
				+ "\r\nadmin=" + group.admin + "\r\nmembers=" + String.join(";", group.members) + "\r\nactive="
				+ (gone ? "0" : "1") + "\r\n";
		send(info, target);
	}

	/** A member's message to a group: a copy to every other member. */
	void groupMessage(Message m, InetSocketAddress from, String id) throws Exception
	{
		String sender = user(m.header("From"));
		Group group = groups.get(id);
		if (group == null || !group.members.contains(sender))
		{
			send(m.response(404, "No Such Group"), from);
			return;
		}
		send(m.response(200, "OK"), from);
		for (String member : group.members)
		{
			InetSocketAddress target = users.get(member);
			if (member.equals(sender) || target == null)
			{
				continue;
			}
			Message copy = request("MESSAGE", member, sender, "groupmessage");
			copy.add("X-Group-Id", id);
			copy.add("Content-Type", m.header("Content-Type"));
			copy.body = m.body;
			send(copy, target);
		}
	}

	/** The HTTP side: files and profile pictures. */
	void serveHttp() throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", socket.getLocalPort()), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = null;
			if (exchange.getRequestMethod().equals("POST") && path.equals("/file"))
			{
				String id = String.valueOf(files.size() + 1);
				files.put(id, body);
				answer = id.getBytes(StandardCharsets.UTF_8);
			}
			else if (path.startsWith("/file/"))
			{
				answer = files.get(path.substring(6));
			}
			else if (exchange.getRequestMethod().equals("POST") && path.equals("/upload") && query != null
					&& query.startsWith("user="))
			{
				byte[] picture = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
				if (picture != null)
				{
					pictures.put(query.substring(5), picture);
					answer = new byte[0];
				}
			}
			else if (path.startsWith("/picture/"))
			{
				answer = pictures.get(path.substring(9));
			}
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
			if (answer != null && answer.length > 0)
			{
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		http.start();
	}

	/** The content of the first part of a multipart/form-data body, or null. */
	static byte[] filePart(byte[] body, String contentType)
	{
		if (contentType == null || !contentType.contains("boundary="))
		{
			return null;
		}
		byte[] boundary = ("\r\n--" + param(contentType, "boundary").replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n");
		int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
		return start < 0 || end < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, end);
	}

	/** A request of this server's own to a user, as from another; kind names its Call-ID, branch and tag. */
	Message request(String method, String to, String from, String kind)
	{
		int n = ++notifySequence;
		Message m = new Message(method + " sip:" + to + "@" + host + " SIP/2.0");
		m.add("Via", "SIP/2.0/UDP " + host + ";branch=z9hG4bK" + kind + n);
		m.add("From", "<sip:" + from + "@" + host + ">;tag=" + kind + n);
		m.add("To", "<sip:" + to + "@" + host + ">");
		m.add("Call-ID", kind + "-" + n + "@" + host);
		m.add("CSeq", n + " " + method);
		return m;
	}

	/** Sends one user's presence document to a subscriber. */
	void notify(String subscriber, String publisher) throws Exception
	{
		InetSocketAddress target = users.get(subscriber);
		if (target == null)
		{
			return;
		}
		Message notify = request("NOTIFY", subscriber, publisher, "presence");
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
		// Max-Forwards is neither checked nor lowered before the request goes on. A standard SIP
		// proxy decrements it and answers 483 Too Many Hops instead of forwarding once it reaches
		// zero.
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
					// Header names are stored as written. A compact form such as v, f, t or i is
					// therefore never matched by header("Via"), header("From"), header("To") or
					// header("Call-ID"), although SIP treats the compact forms as the same
					// headers.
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
			// The response copies Via, From, To, Call-ID and CSeq unchanged, so its To never gets
			// a tag. A SIP user agent server adds a To tag to every response except 100 Trying
			// when the request's To has none.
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

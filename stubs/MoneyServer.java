/*
 * Stand-in for the mobile money operator's server, which the app's mobile money tab
 * (mobilemoney.MobileMoneyApi) talks to. It keeps the accounts with their balances and limits, the
 * countries served with their services, rates and payout agents, and the transfers with their
 * status, and computes every answer from that state. HTTP on 127.0.0.1: each request is a form
 * POST, each answer a JSON object ({"error": ...} when refused).
 * Run: java stubs/MoneyServer.java PORT     (prints "listening on PORT" when ready; 0 picks a free port)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MoneyServer
{
	/** The accounts' currency. */
	static final String CURRENCY = "USD";
	/** A new account's balance; an account opens on its user's first login. */
	static final double OPENING_BALANCE = 500.00;
	/** Each account's limits for one transfer, in CURRENCY. */
	static final double MIN_TRANSFER = 1.00, MAX_TRANSFER = 1000.00;
	/** The fee, a share of the transfer's value. */
	static final double FEE_RATE = 0.02;
	/** A notification SMS to the recipient, in CURRENCY. */
	static final double SMS_COST = 0.10;
	/** This service pays out later: its transfers stay pending SETTLE_MS, then settle. */
	static final String PAID_LATER = "Bank deposit";
	static final long SETTLE_MS = 1000;
	/** A session ends after this long without a request. */
	static final long SESSION_IDLE_MS = 15 * 60 * 1000;
	/**
	 * The countries served: code | name | currency | rate (units per 1 CURRENCY, 0: no rate yet) |
	 * the payout agent's float (units) | services (name: account types).
	 */
	static final String[] COUNTRIES = {
		"254|Kenya|KES|129.50|300000|Mobile wallet:Personal,Business;Bank deposit:Savings,Current",
		"256|Uganda|UGX|3700|2000000|Mobile wallet:Personal,Business;Cash pickup:Agent counter",
		"880|Bangladesh|BDT|110|0|Mobile wallet:Personal;Bank deposit:Savings",
		"977|Nepal|NPR|0|500000|Bank deposit:Savings,Current",
	};
	/** Why a transfer is refused, by the code that a quote answers. */
	static final Map<Integer, String> REASONS = Map.of(-1, "unknown country, service or account type",
			-2, "the balance is too low", -4, "the payout agent's balance is too low",
			-5, "no exchange rate for this country", -8, "the amount is below the limit",
			-9, "the amount is above the limit", -10, "invalid amount");

	static final class Account
	{
		String username, password, customerId, customerKey;
		double balance = OPENING_BALANCE, minTransfer = MIN_TRANSFER, maxTransfer = MAX_TRANSFER;
	}

	static final class Country
	{
		String code, name, currency;
		double rate, agentFloat;
		Map<String, List<String>> services = new LinkedHashMap<>();
	}

	static final class Transfer
	{
		int id, status;
		Account account;
		Country country;
		String number, amount;
		double local, total;
		long date;
	}

	/** A transfer's figures, and its refusal code (0 when it may go). */
	static final class Quote
	{
		int code;
		Country country;
		double local, value, fee, sms, total;
	}

	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Account> sessions = new HashMap<>();
	final Map<String, Long> lastUse = new HashMap<>();
	final Map<String, Country> countries = new LinkedHashMap<>();
	final List<Transfer> transfers = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	int nextId = 1001;

	MoneyServer()
	{
		for (String line : COUNTRIES)
		{
			String[] f = line.split("\\|");
			Country c = new Country();
			c.code = f[0];
			c.name = f[1];
			c.currency = f[2];
			c.rate = Double.parseDouble(f[3]);
			c.agentFloat = Double.parseDouble(f[4]);
			for (String service : f[5].split(";"))
			{
				String[] s = service.split(":");
				c.services.put(s[0], List.of(s[1].split(",")));
			}
			countries.put(c.code, c);
		}
	}

	synchronized Map<String, Object> answer(String path, Map<String, String> p)
	{
		long now = System.currentTimeMillis();
		settle(now);
		Map<String, Object> a = new LinkedHashMap<>();
		if (path.equals("/login"))
		{
			String user = p.getOrDefault("username", "");
			Account account = accounts.get(user);
			if (account == null && !user.isEmpty())
			{
				account = new Account();
				account.username = user;
				account.password = p.getOrDefault("password", "");
				account.customerId = String.valueOf(100000 + accounts.size());
				account.customerKey = newKey();
				accounts.put(user, account);
			}
			if (account == null || !account.password.equals(p.get("password")))
			{
				return error("login");
			}
			String token = newKey();
			sessions.put(token, account);
			lastUse.put(token, now);
			a.put("token", token);
			a.put("customerId", account.customerId);
			a.put("customerKey", account.customerKey);
			return a;
		}
		String token = p.getOrDefault("token", "");
		Account account = sessions.get(token);
		if (account == null || now - lastUse.get(token) > SESSION_IDLE_MS
				|| p.containsKey("username") && !(account.username.equals(p.get("username"))
						&& account.password.equals(p.get("password")))
				|| p.containsKey("customerId") && !account.customerId.equals(p.get("customerId")))
		{
			return error("session");
		}
		lastUse.put(token, now);
		switch (path)
		{
		case "/session":
			return a;
		case "/dialer-login":
			if (!account.customerKey.equals(p.get("customerKey")))
			{
				return error("customer");
			}
			a.put("countryCodes", new ArrayList<>(countries.keySet()));
			return a;
		case "/countries":
			List<Object> list = new ArrayList<>();
			for (String code : p.getOrDefault("codes", "").split(","))
			{
				Country c = countries.get(code);
				if (c != null)
				{
					list.add(Map.of("id", Integer.parseInt(c.code), "name", c.name));
				}
			}
			a.put("countries", list);
			return a;
		case "/services":
			Country country = countries.get(p.get("country"));
			List<Object> services = new ArrayList<>();
			if (country != null)
			{
				country.services.forEach((name, types) -> services.add(Map.of("name", name, "accountTypes", types)));
			}
			a.put("services", services);
			a.put("currency", country == null ? "" : country.currency);
			return a;
		case "/quote":
			Quote q = quote(account, p);
			a.put("status", String.valueOf(q.code));
			a.put("message", q.code != 0 ? "" : String.format(Locale.ROOT, "The recipient gets %.2f %s (%.2f %s = 1 %s)",
					q.local, q.country.currency, q.country.rate, q.country.currency, CURRENCY));
			a.put("totalCost", money(q.total));
			a.put("smsCost", q.sms > 0 ? money(q.sms) : "");
			return a;
		case "/transfer":
			return transfer(account, p, now);
		case "/history":
			List<Object> history = new ArrayList<>();
			for (Transfer t : transfers)
			{
				if (t.account == account)
				{
					history.add(Map.of("transactionId", String.valueOf(t.id), "status", String.valueOf(t.status),
							"number", t.number, "amount", t.amount, "date", t.date));
				}
			}
			a.put("transfers", history);
			return a;
		default:
			return error("unknown request");
		}
	}

	Quote quote(Account account, Map<String, String> p)
	{
		Quote q = new Quote();
		q.country = countries.get(p.getOrDefault("country", ""));
		List<String> types = q.country == null ? null : q.country.services.get(p.get("transactionType"));
		if (types == null || !types.contains(p.get("accountType")))
		{
			q.code = -1;
			return q;
		}
		try
		{
			q.local = Double.parseDouble(p.get("amount"));
		}
		catch (RuntimeException e)
		{
			q.local = Double.NaN;
		}
		if (!(q.local > 0) || Double.isInfinite(q.local))
		{
			q.code = -10;
			return q;
		}
		if (q.country.rate == 0)
		{
			q.code = -5;
			return q;
		}
		q.value = cents(q.local / q.country.rate);
		q.fee = cents(q.value * FEE_RATE);
		q.sms = p.getOrDefault("notificationNumber", "").isEmpty() ? 0 : SMS_COST;
		q.total = cents(q.value + q.fee + q.sms);
		q.code = q.value < account.minTransfer ? -8 : q.value > account.maxTransfer ? -9
				: q.local > q.country.agentFloat ? -4 : q.total > account.balance ? -2 : 0;
		return q;
	}

	/** Sends at once, or leaves a PAID_LATER transfer pending; a refused one gets no id. */
	Map<String, Object> transfer(Account account, Map<String, String> p, long now)
	{
		Map<String, Object> a = new LinkedHashMap<>();
		Quote q = quote(account, p);
		if (q.code != 0)
		{
			a.put("transactionId", "");
			a.put("status", "0");
			a.put("message", "Refused: " + REASONS.get(q.code));
			return a;
		}
		Transfer t = new Transfer();
		t.id = nextId++;
		t.account = account;
		t.country = q.country;
		t.number = p.getOrDefault("accountNumber", "");
		t.amount = p.get("amount");
		t.local = q.local;
		t.total = q.total;
		t.date = now;
		t.status = PAID_LATER.equals(p.get("transactionType")) ? 2 : 1;
		if (t.status == 1)
		{
			q.country.agentFloat -= q.local;
		}
		account.balance = cents(account.balance - q.total);
		transfers.add(t);
		a.put("transactionId", String.valueOf(t.id));
		a.put("status", String.valueOf(t.status));
		a.put("message", String.format(Locale.ROOT, t.status == 1 ? "Transaction %d: %.2f %s sent to %s. Balance: %s"
				: "Transaction %d: %.2f %s to %s is being processed. Balance: %s", t.id, t.local, q.country.currency,
				t.number, money(account.balance)));
		return a;
	}

	/** Pays out the pending transfers that are due; one the agent's float can't cover fails and is refunded. */
	void settle(long now)
	{
		for (Transfer t : transfers)
		{
			if (t.status == 2 && now - t.date >= SETTLE_MS)
			{
				if (t.country.agentFloat >= t.local)
				{
					t.country.agentFloat -= t.local;
					t.status = 1;
				}
				else
				{
					t.status = 0;
					t.account.balance = cents(t.account.balance + t.total);
				}
			}
		}
	}

	String newKey()
	{
		return String.format("%016x", random.nextLong());
	}

	static Map<String, Object> error(String what)
	{
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("error", what);
		return a;
	}

	static double cents(double x)
	{
		return Math.round(x * 100) / 100.0;
	}

	static String money(double x)
	{
		return String.format(Locale.ROOT, "%.2f %s", x, CURRENCY);
	}

	static String json(Object o)
	{
		if (o instanceof Map || o instanceof Collection)
		{
			boolean map = o instanceof Map;
			StringJoiner j = map ? new StringJoiner(",", "{", "}") : new StringJoiner(",", "[", "]");
			for (Object e : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o)
			{
				j.add(map ? json(((Map.Entry<?, ?>) e).getKey()) + ":" + json(((Map.Entry<?, ?>) e).getValue()) : json(e));
			}
			return j.toString();
		}
		if (o instanceof Number)
		{
			return o.toString();
		}
		StringBuilder s = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray())
		{
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return s.append('"').toString();
	}

	static Map<String, String> form(String body)
	{
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return p;
	}

	public static void main(String[] args) throws IOException
	{
		MoneyServer server = new MoneyServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/", exchange -> {
			Map<String, Object> answer;
			try
			{
				answer = server.answer(exchange.getRequestURI().getPath(),
						form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
			}
			catch (RuntimeException e)
			{
				answer = error("bad request: " + e);
			}
			byte[] out = json(answer).getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(out);
			}
		});
		http.start();
		System.out.println("listening on " + http.getAddress().getPort());
		System.out.flush();
	}
}

/*
 * Stand-in for the sync server the client talks to (JavaCommonISync and its drivers), over plain
 * JDK HTTP on 127.0.0.1. It answers the phases the client sends (MO=5 nonce, MO=7 device id,
 * MO=1 request and upload, MO=2 download, MO=3 confirm) from its definitions file and from what
 * devices upload; all state is in memory.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SyncServer {

	/** A change of a table as logged: the verb uploaded, the key values, the device it came from. */
	public record Change(String verb, List<String> key, String device) {
	}

	/** What a phase-1 request carried. */
	private static final class Request {
		int max = 250000;
		boolean refresh;
		final List<String[]> blocks = new ArrayList<>();
		final List<byte[]> payloads = new ArrayList<>();
	}

	/** An uploaded row that was not applied, with the conflict type and reason sent back. */
	private record Conflict(Store.Table table, String verb, byte[][] row, List<String> key, String type, String reason) {
	}

	/** One exchange of a subscription: (device, subscription, session number). */
	private static final class Session {
		int max = 250000;
		boolean refresh, full, confirmed;
		final List<Conflict> conflicts = new ArrayList<>();
		List<byte[]> pages;
		long builtAt;
	}

	private static final Pattern NONCE = Pattern.compile("nonce=\"([^\"]*)\"");
	private static final Pattern RESPONSE = Pattern.compile("response=\"([^\"]*)\"");

	private final Store store;
	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Integer> requests = new HashMap<>();
	private final Set<String> devices = new HashSet<>();
	private final Set<String> configured = new HashSet<>();
	private final Map<String, Long> anchors = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();

	/** Reads the definitions and listens on 127.0.0.1 at port (0: a free port). */
	public SyncServer(int port, Path definitions) throws IOException {
		store = new Store(definitions);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The rows of a table, values in the platform charset as the client sent them, null for NULL. */
	public synchronized List<List<String>> rows(String table) {
		List<List<String>> rows = new ArrayList<>();
		for (byte[][] row : table(table).rows.values()) {
			List<String> r = new ArrayList<>();
			for (byte[] v : row)
				r.add(v == null ? null : new String(v, Charset.defaultCharset()));
			rows.add(r);
		}
		return rows;
	}

	/** The logged changes of a table, oldest first. */
	public synchronized List<Change> changes(String table) {
		List<Change> changes = new ArrayList<>();
		for (Store.Logged l : table(table).log) {
			List<String> key = new ArrayList<>();
			for (byte[] k : Store.Table.keyFields(l.key()))
				key.add(new String(k, Charset.defaultCharset()));
			changes.add(new Change(l.verb(), key, l.device()));
		}
		return changes;
	}

	/** The number of requests seen for a subscription id (SB). */
	public synchronized int requests(String subscriptionId) {
		return requests.getOrDefault(subscriptionId, 0);
	}

	private Store.Table table(String name) {
		Store.Table t = store.tables.get(name);
		if (t == null)
			throw new IllegalArgumentException("no table " + name);
		return t;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String item : query == null ? new String[0] : query.split("&")) {
				int eq = item.indexOf('=');
				if (eq > 0)
					q.put(item.substring(0, eq), item.substring(eq + 1));
			}
			String mo = q.getOrDefault("MO", ""), sb = q.get("SB"), dev = q.getOrDefault("DI", "");
			if (sb != null)
				requests.merge(sb, 1, Integer::sum);
			int mib = 2252;
			try {
				mib = Integer.parseInt(ex.getRequestHeaders().getFirst("MibEnum").trim());
			} catch (RuntimeException e) {
				// no or bad MibEnum: the client's default
			}
			if (mo.equals("5")) {
				reply(ex, 200, null, "mdss", "1:" + hex(8));
				return;
			}
			if (!authorized(ex, mib)) {
				reply(ex, 401, null, "mdss", "1:" + hex(8));
				return;
			}
			if (mo.equals("7")) {
				String id;
				do
					id = "D" + hex(4);
				while (!devices.add(id));
				reply(ex, 200, null, "MDSS_DEVICEID", id);
				return;
			}
			boolean config = "configentry".equals(sb) || "CONFIG".equals(q.get("AD"));
			Store.Sub sub = config ? null : store.subs.get(sb);
			if (!config && sub == null) {
				reply(ex, 493, null);
				return;
			}
			String key = dev + "\n" + sb + "\n" + q.get("SE"), anchor = dev + "\n" + sb;
			switch (mo) {
			case "1" -> {
				Session s = new Session();
				try {
					Request r = parse(body, mib);
					s.max = r.max;
					s.refresh = r.refresh;
					if (sub != null && sub.file == null)
						upload(s, sub, r, dev, anchors.getOrDefault(anchor, 0L));
				} catch (IOException e) {
					reply(ex, 499, null);
					return;
				}
				sessions.put(key, s);
				reply(ex, 200, null);
			}
			case "2" -> {
				Session s = sessions.get(key);
				if (s == null || s.confirmed) {
					// no phase 1 before (a resumed client): from what the device has
					s = new Session();
					s.refresh = !anchors.containsKey(anchor);
					sessions.put(key, s);
				}
				if (s.pages == null) {
					s.builtAt = store.seq;
					s.pages = config ? config(s, dev, mib) : data(s, sub, dev, mib);
				}
				int no = Integer.parseInt(q.getOrDefault("NO", "1"));
				byte[] page = no >= 1 && no <= s.pages.size() ? s.pages.get(no - 1)
						: new Wbxml.Reply(mib, s.max, 0x66).pages().get(0);
				reply(ex, 200, page);
			}
			case "3" -> {
				Session s = sessions.get(key);
				if (s != null && s.pages != null && !s.confirmed) {
					s.confirmed = true;
					if (!config)
						anchors.put(anchor, s.builtAt);
					else if (s.full)
						configured.add(dev);
				}
				reply(ex, 200, null);
			}
			default -> reply(ex, 400, null);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, null);
		}
	}

	/** Digest: Base64(MD5(user ':' password ':' nonce)), user and password in the request's charset. */
	private boolean authorized(HttpExchange ex, int mib) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String user64 = ex.getRequestHeaders().getFirst("User");
		if (auth == null || user64 == null || !auth.startsWith("Digest"))
			return false;
		Matcher n = NONCE.matcher(auth), r = RESPONSE.matcher(auth);
		if (!n.find() || !r.find())
			return false;
		try {
			byte[] user = Base64.getDecoder().decode(user64.trim());
			String password = store.users.get(new String(user, Wbxml.charset(mib)));
			if (password == null)
				return false;
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(user);
			md5.update((byte) ':');
			md5.update(password.getBytes(Wbxml.charset(mib)));
			md5.update((byte) ':');
			md5.update(n.group(1).getBytes(StandardCharsets.ISO_8859_1));
			return MessageDigest.isEqual(md5.digest(), Base64.getDecoder().decode(r.group(1)));
		} catch (IllegalArgumentException | NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 * Reads a phase-1 body linearly (it is not well nested): tags with their attributes, OPAQUE
	 * payloads belonging to the last RELATION_DATA_BLOCK.
	 */
	private static Request parse(byte[] body, int mib) throws IOException {
		Request r = new Request();
		Wbxml.In in = new Wbxml.In(body, mib);
		in.header();
		String[] block = null;
		while (in.more()) {
			int t = in.u8();
			if (t == 0x01)
				continue;
			if (t == 0xC3) {
				byte[] payload = in.bytes(in.mbInt());
				if (block == null)
					throw new IOException("data without a block");
				r.blocks.add(block);
				r.payloads.add(payload);
				continue;
			}
			Map<Integer, String> attrs = new HashMap<>();
			if ((t & 0x80) != 0)
				for (int a = in.u8(); a != 0x01; a = in.u8()) {
					String v = null;
					if (in.peek() == 0x03) {
						in.u8();
						v = in.str();
					} else if (in.peek() >= 0x80)
						v = Integer.toString(in.u8());
					attrs.put(a, v);
				}
			switch (t & 0x3F) {
			case 0x1B -> {
				if (attrs.get(0x2A) != null)
					r.max = Integer.parseInt(attrs.get(0x2A).trim());
			}
			case 0x1F -> r.refresh = true;
			case 0x2A -> block = new String[] { attrs.get(0x15), attrs.get(0x27) };
			default -> {
			}
			}
		}
		return r;
	}

	/**
	 * Applies the uploaded blocks as upserts and deletes keyed on the primary key, each change
	 * logged with the device; a row whose key another device changed since the device's anchor
	 * is kept back as a conflict. All blocks are read before any is applied.
	 */
	private void upload(Session s, Store.Sub sub, Request r, String dev, long anchor) throws IOException {
		List<List<byte[][]>> rows = new ArrayList<>();
		for (int i = 0; i < r.blocks.size(); i++) {
			Store.Table t = sub.table(r.blocks.get(i)[0]);
			String verb = r.blocks.get(i)[1];
			if (t == null || !List.of("insert", "update", "remove").contains(verb))
				throw new IOException("bad block " + String.join(" ", r.blocks.get(i)));
			boolean remove = verb.equals("remove");
			List<byte[][]> b = new Wbxml.In(r.payloads.get(i), 0).rows(remove ? t.pk.length : t.columns.size(), !remove);
			for (byte[][] row : b)
				for (int k = 0; k < t.pk.length; k++)
					if (row[remove ? k : t.pk[k]] == null)
						throw new IOException("NULL key in " + t.name);
			rows.add(b);
		}
		for (int i = 0; i < r.blocks.size(); i++) {
			Store.Table t = sub.table(r.blocks.get(i)[0]);
			String verb = r.blocks.get(i)[1];
			boolean remove = verb.equals("remove");
			for (byte[][] row : rows.get(i)) {
				List<String> key = t.key(row, remove);
				Store.Logged other = null;
				for (int k = t.log.size() - 1; k >= 0 && t.log.get(k).seq() > anchor && other == null; k--)
					if (t.log.get(k).key().equals(key) && !t.log.get(k).device().equals(dev))
						other = t.log.get(k);
				if (other != null) {
					s.conflicts.add(new Conflict(t, verb, row, key, other.verb(), "row changed on server by device " + other.device()));
					continue;
				}
				if (remove)
					t.rows.remove(key);
				else
					t.rows.put(key, row);
				t.log.add(new Store.Logged(++store.seq, key, verb, dev));
			}
		}
	}

	/** The configuration: in full for a refresh or a device that has none yet, else "no change". */
	private List<byte[]> config(Session s, String dev, int mib) {
		s.full = s.refresh || !configured.contains(dev);
		Wbxml.Reply r = new Wbxml.Reply(mib, s.max, s.full ? 0x60 : 0x66);
		if (!s.full)
			return r.pages();
		r.unit(new Wbxml.Out(mib).b(0x90, 0x15).str("CONFIG").b(0x01).toByteArray());
		for (Store.SubSet set : store.sets) {
			r.unit(map(mib, "name", set.name, "id", set.id));
			for (Store.Sub sub : set.subs) {
				if (sub.file != null) {
					r.unit(map(mib, "id", sub.id, "jobID", set.id, "target", sub.target, "subscription", sub.source));
					continue;
				}
				r.unit(map(mib, "name", sub.name, "id", sub.id, "jobID", set.id));
				for (Store.Table t : sub.tables) {
					r.unit(map(mib, "name", t.name, "type", "table", "adapterEntryID", sub.id, "info", t.create));
					for (String index : t.indexes)
						r.unit(map(mib, "name", index.split("\\s+")[2], "type", "index", "adapterEntryID", sub.id, "info", index));
				}
			}
		}
		return r.pages();
	}

	/** PROPERTY_MAP of PROPERTY a_name=key holding DATA with the value, per pair. */
	private static byte[] map(int mib, String... kv) {
		Wbxml.Out o = new Wbxml.Out(mib).b(0x5E);
		for (int i = 0; i < kv.length; i += 2)
			o.b(0xDD, 0x15).str(kv[i]).b(0x01, 0x4E).str(kv[i + 1]).b(0x01, 0x01);
		return o.b(0x01).toByteArray();
	}

	/**
	 * The data: a file's bytes; or per table the kept-back conflicts (a block per verb), then all
	 * rows as insert (refresh, or no anchor) or the changes since the anchor that came from other
	 * devices, with the server's version of each conflicting row, as update or remove.
	 */
	private List<byte[]> data(Session s, Store.Sub sub, String dev, int mib) throws IOException {
		Wbxml.Reply r = new Wbxml.Reply(mib, s.max, s.refresh ? 0x60 : 0x66);
		if (sub.file != null) {
			r.file(sub.source, Files.readAllBytes(sub.file));
			return r.pages();
		}
		Long anchor = anchors.get(dev + "\n" + sub.id);
		for (Store.Table t : sub.tables) {
			Set<List<String>> send = new LinkedHashSet<>();
			Map<String, List<byte[][]>> rejected = new LinkedHashMap<>();
			for (Conflict c : s.conflicts)
				if (c.table() == t) {
					byte[][] row = new byte[c.row().length + 2][];
					row[0] = c.type().getBytes();
					row[1] = c.reason().getBytes();
					System.arraycopy(c.row(), 0, row, 2, c.row().length);
					rejected.computeIfAbsent(c.verb(), v -> new ArrayList<>()).add(row);
					send.add(c.key());
				}
			rejected.forEach((verb, rows) -> r.rows(t.name, verb, true, rows));
			if (s.refresh || anchor == null) {
				r.rows(t.name, "insert", false, new ArrayList<>(t.rows.values()));
				continue;
			}
			for (Store.Logged l : t.changesSince(anchor).values())
				if (!l.device().equals(dev))
					send.add(l.key());
			List<byte[][]> update = new ArrayList<>(), remove = new ArrayList<>();
			for (List<String> key : send) {
				byte[][] row = t.rows.get(key);
				if (row != null)
					update.add(row);
				else
					remove.add(Store.Table.keyFields(key));
			}
			r.rows(t.name, "update", false, update);
			r.rows(t.name, "remove", false, remove);
		}
		return r.pages();
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	private static void reply(HttpExchange ex, int code, byte[] body, String... headers) throws IOException {
		for (int i = 0; i < headers.length; i += 2)
			ex.getResponseHeaders().add(headers[i], headers[i + 1]);
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.getResponseHeaders().add("Content-Type", "application/vnd.mdsp+wbxml");
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** args: port, definitions file. */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java syncserver.SyncServer <port> <definitions file>");
			System.exit(2);
		}
		SyncServer server = new SyncServer(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("sync server stand-in listening on http://127.0.0.1:" + server.getPort() + "/ ("
				+ args[1] + ")");
	}
}

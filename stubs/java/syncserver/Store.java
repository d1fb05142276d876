/*
 * Stand-in for the sync server the client talks to: its definitions (users, subscription sets,
 * table and file subscriptions, tables) read from a properties file, and the rows and change log
 * of each table, all in memory.
 */
package syncserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class Store {

	static final class SubSet {
		String id, name;
		final List<Sub> subs = new ArrayList<>();
	}

	/** A table subscription (tables) or a file subscription (source, target). */
	static final class Sub {
		String id, name, setId, source, target;
		Path file;
		final List<Table> tables = new ArrayList<>();

		Table table(String name) {
			for (Table t : tables)
				if (t.name.equals(name))
					return t;
			return null;
		}
	}

	/** One logged change: the key, the verb as uploaded and the device it came from. */
	record Logged(long seq, List<String> key, String verb, String device) {
	}

	static final class Table {
		final String name, create;
		final List<String> indexes = new ArrayList<>();
		final List<String> columns = new ArrayList<>();
		int[] pk;
		/** Rows by key; values as the client sent them, null for SQL NULL. */
		final Map<List<String>, byte[][]> rows = new LinkedHashMap<>();
		final List<Logged> log = new ArrayList<>();

		Table(String name, String create) {
			this.name = name;
			this.create = create;
			parse();
		}

		/** Columns in order and the primary key, from the CREATE TABLE text. */
		private void parse() {
			int open = create.indexOf('('), close = create.lastIndexOf(')');
			if (open < 0 || close < open)
				throw new IllegalArgumentException("no column list in " + create);
			List<String> pkNames = new ArrayList<>();
			for (String part : splitTop(create.substring(open + 1, close))) {
				String up = part.toUpperCase(Locale.ROOT);
				if (up.startsWith("PRIMARY KEY") || up.startsWith("CONSTRAINT")) {
					int k = up.indexOf("PRIMARY KEY");
					if (k >= 0) {
						String list = part.substring(part.indexOf('(', k) + 1, part.lastIndexOf(')'));
						for (String c : list.split(","))
							pkNames.add(unquote(c));
					}
				} else if (!up.startsWith("UNIQUE") && !up.startsWith("FOREIGN") && !up.startsWith("CHECK")) {
					String col = unquote(part.split("\\s+")[0]);
					columns.add(col);
					if (up.contains("PRIMARY KEY"))
						pkNames.add(col);
				}
			}
			pk = columns.stream().filter(c -> pkNames.stream().anyMatch(c::equalsIgnoreCase))
					.mapToInt(columns::indexOf).toArray();
			if (pk.length == 0)
				throw new IllegalArgumentException("no primary key in " + create);
		}

		private static List<String> splitTop(String s) {
			List<String> parts = new ArrayList<>();
			int depth = 0, start = 0;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '(')
					depth++;
				else if (c == ')')
					depth--;
				else if (c == ',' && depth == 0) {
					parts.add(s.substring(start, i).trim());
					start = i + 1;
				}
			}
			parts.add(s.substring(start).trim());
			return parts;
		}

		private static String unquote(String s) {
			s = s.trim();
			return s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
		}

		List<String> key(byte[][] row, boolean keyOnly) {
			List<String> key = new ArrayList<>();
			for (int i = 0; i < pk.length; i++)
				key.add(new String(row[keyOnly ? i : pk[i]], StandardCharsets.ISO_8859_1));
			return key;
		}

		/** The key fields of a stored key, in table column order. */
		static byte[][] keyFields(List<String> key) {
			return key.stream().map(k -> k.getBytes(StandardCharsets.ISO_8859_1)).toArray(byte[][]::new);
		}

		/** The latest change per key after seq, in log order. */
		Map<List<String>, Logged> changesSince(long seq) {
			Map<List<String>, Logged> latest = new LinkedHashMap<>();
			for (Logged l : log)
				if (l.seq() > seq) {
					latest.remove(l.key());
					latest.put(l.key(), l);
				}
			return latest;
		}
	}

	final Map<String, String> users = new HashMap<>();
	final List<SubSet> sets = new ArrayList<>();
	final Map<String, Sub> subs = new HashMap<>();
	final Map<String, Table> tables = new HashMap<>();
	long seq;

	/** Reads the definitions; paths in them resolve relative to the definitions file. */
	Store(Path definitions) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(definitions)) {
			p.load(r);
		}
		Path dir = definitions.toAbsolutePath().getParent();
		for (String k : p.stringPropertyNames())
			if (k.startsWith("user."))
				users.put(k.substring(5), p.getProperty(k));
		for (String setId : list(p, "sets", ",")) {
			SubSet set = new SubSet();
			set.id = setId;
			set.name = need(p, "set." + setId + ".name");
			for (String subId : list(p, "set." + setId + ".subscriptions", ",")) {
				String k = "subscription." + subId + ".";
				Sub sub = new Sub();
				sub.id = subId;
				sub.setId = setId;
				sub.source = p.getProperty(k + "source");
				if (sub.source != null) {
					sub.target = need(p, k + "target");
					sub.file = dir.resolve(sub.source);
				} else {
					sub.name = need(p, k + "name");
					for (String tn : list(p, k + "tables", ",")) {
						Table t = new Table(tn, need(p, "table." + tn));
						t.indexes.addAll(list(p, "table." + tn + ".indexes", ";"));
						sub.tables.add(t);
						tables.put(tn, t);
					}
				}
				set.subs.add(sub);
				subs.put(subId, sub);
			}
			sets.add(set);
		}
	}

	private static String need(Properties p, String key) {
		String v = p.getProperty(key);
		if (v == null || v.isBlank())
			throw new IllegalArgumentException("definitions: " + key + " missing");
		return v.trim();
	}

	private static List<String> list(Properties p, String key, String sep) {
		String v = p.getProperty(key, "").trim();
		return v.isEmpty() ? List.of() : Arrays.stream(v.split(sep)).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}
}

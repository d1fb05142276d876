/*
 * Stand-in for the JDBC driver of the original embedded database, the default driver of the db2j
 * sync driver. It hands on to Derby embedded: jdbc:db2j:<path>[;attrs] opens the Derby database
 * <path> with the same attributes (shutdown included), jdbc:db2:<name> opens (and creates) the
 * Derby database <name>. SQL passes through, except three forms Derby lacks, which this driver
 * carries out itself:
 *  - the bulk insert "insert into T PROPERTIES insertMode=bulkInsert select * from
 *    NEW <class>(getCurrentConnection(), '<T>', ?, ?) AS T": the rows <class> yields are inserted
 *    one by one;
 *  - "set triggers for T disabled|enabled": T's triggers created through this driver are dropped,
 *    or created again from their recorded text;
 *  - triggers with a "BEGIN ATOMIC s1; s2; ... END" body: one trigger per statement, in order,
 *    dropped together.
 * Triggers created through it are recorded in the table DB2J.TRIGGERS of their database.
 */
package com.ibm.db2j.jdbc;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2jDriver implements Driver {

	private static final String DB2J = "jdbc:db2j:";
	private static final String DB2 = "jdbc:db2:";

	private static final Pattern BULK_INSERT = Pattern.compile("\\s*insert\\s+into\\s+(\\S+)\\s+PROPERTIES"
			+ "\\s+insertMode\\s*=\\s*bulkInsert\\s+select\\s+\\*\\s+from\\s+NEW\\s+([\\w.$]+)\\s*\\("
			+ "\\s*getCurrentConnection\\s*\\(\\s*\\)\\s*,\\s*'([^']*)'\\s*,\\s*\\?\\s*,\\s*\\?\\s*\\)\\s+AS\\s+\\w+\\s*",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern SET_TRIGGERS = Pattern.compile(
			"\\s*set\\s+triggers\\s+for\\s+(\\S+)\\s+(enabled|disabled)\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern CREATE_TRIGGER = Pattern.compile(
			"\\s*create\\s+trigger\\s+(\\S+)\\s.*?\\son\\s+(\\S+)\\s.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ATOMIC_BODY = Pattern.compile(
			"(.*?)\\bBEGIN\\s+ATOMIC\\b(.*)\\bEND\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern DROP_TRIGGER = Pattern.compile(
			"\\s*drop\\s+trigger\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new DB2jDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public DB2jDriver() {
	}

	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith(DB2J) || url.startsWith(DB2));
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String derbyUrl = url.startsWith(DB2J) ? "jdbc:derby:" + url.substring(DB2J.length())
				: "jdbc:derby:" + url.substring(DB2.length()) + ";create=true";
		Connection conn = DriverManager.getConnection(derbyUrl, info == null ? new Properties() : info);
		return (Connection) wrap(Connection.class, (proxy, m, args) -> {
			if (m.getName().equals("createStatement") && args == null) {
				Statement stmt = conn.createStatement();
				return wrap(Statement.class, statementHandler(conn, stmt));
			}
			if (m.getName().equals("prepareStatement") && args.length == 1) {
				Matcher bulk = BULK_INSERT.matcher((String) args[0]);
				if (bulk.matches())
					return bulkInsert(proxy, conn, bulk);
			}
			return m.invoke(conn, args);
		});
	}

	private static Object wrap(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(DB2jDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			try {
				return handler.invoke(proxy, m, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/** A Statement whose execute/executeUpdate carry out the trigger forms Derby lacks. */
	private static InvocationHandler statementHandler(Connection conn, Statement stmt) {
		return (proxy, m, args) -> {
			if ((m.getName().equals("execute") || m.getName().equals("executeUpdate")) && args != null
					&& args.length == 1 && args[0] instanceof String) {
				Integer count = triggerStatement(conn, (String) args[0]);
				if (count != null)
					return m.getName().equals("execute") ? (Object) Boolean.FALSE : count;
			}
			return m.invoke(stmt, args);
		};
	}

	/** Carries out a trigger statement; null when the SQL is none of the forms handled here. */
	private static Integer triggerStatement(Connection conn, String sql) throws SQLException {
		Matcher set = SET_TRIGGERS.matcher(sql);
		if (set.matches()) {
			boolean enable = set.group(2).equalsIgnoreCase("enabled");
			for (String[] trig : recorded(conn, "TABNAME", normalize(set.group(1))))
				if (enable)
					run(conn, trig[1], "X0Y32");
				else
					run(conn, "drop trigger " + trig[0], "42X94");
			return 0;
		}
		Matcher create = CREATE_TRIGGER.matcher(sql);
		if (create.matches()) {
			List<String> parts = new ArrayList<>();
			Matcher atomic = ATOMIC_BODY.matcher(sql);
			if (atomic.matches()) {
				for (String s : atomic.group(2).split(";"))
					if (s.trim().length() > 0)
						parts.add(s.trim());
			}
			String name = create.group(1);
			run(conn, "create table DB2J.TRIGGERS (SEQ INT GENERATED ALWAYS AS IDENTITY, NAME VARCHAR(128), "
					+ "DERBYNAME VARCHAR(128), TABNAME VARCHAR(128), CREATETEXT LONG VARCHAR)", "X0Y32");
			forget(conn, name);
			if (parts.isEmpty()) {
				run(conn, sql, null);
				record(conn, name, name, create.group(2), sql);
			}
			for (int i = 0; i < parts.size(); i++) {
				String derbyName = i == 0 ? name : name + "_" + (i + 1);
				String text = "create trigger " + derbyName + atomic.group(1).substring(create.start(1) + name.length())
						+ " " + parts.get(i);
				run(conn, text, null);
				record(conn, name, derbyName, create.group(2), text);
			}
			return 0;
		}
		Matcher drop = DROP_TRIGGER.matcher(sql);
		if (drop.matches()) {
			List<String[]> trigs = recorded(conn, "NAME", normalize(drop.group(1)));
			if (trigs.isEmpty())
				return null;
			for (String[] trig : trigs)
				run(conn, "drop trigger " + trig[0], "42X94");
			forget(conn, drop.group(1));
			return 0;
		}
		return null;
	}

	/** Runs sql; an error with the given SQLState (a trigger already there or not there) is ignored. */
	private static void run(Connection conn, String sql, String ignoredState) throws SQLException {
		try (Statement s = conn.createStatement()) {
			s.execute(sql);
		} catch (SQLException e) {
			if (ignoredState == null || !ignoredState.equals(e.getSQLState()))
				throw e;
		}
	}

	private static String normalize(String name) {
		return name.replace("\"", "").toUpperCase();
	}

	private static void record(Connection conn, String name, String derbyName, String table, String text)
			throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(
				"insert into DB2J.TRIGGERS (NAME, DERBYNAME, TABNAME, CREATETEXT) values (?, ?, ?, ?)")) {
			ps.setString(1, normalize(name));
			ps.setString(2, derbyName);
			ps.setString(3, normalize(table));
			ps.setString(4, text);
			ps.executeUpdate();
		}
	}

	private static void forget(Connection conn, String name) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("delete from DB2J.TRIGGERS where NAME = ?")) {
			ps.setString(1, normalize(name));
			ps.executeUpdate();
		}
	}

	/** The recorded triggers (Derby name, create text) whose column equals value, in creation order. */
	private static List<String[]> recorded(Connection conn, String column, String value) throws SQLException {
		List<String[]> trigs = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(
				"select DERBYNAME, CREATETEXT from DB2J.TRIGGERS where " + column + " = ? order by SEQ")) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					trigs.add(new String[] { rs.getString(1), rs.getString(2) });
			}
		} catch (SQLException e) {
			if (!"42Y07".equals(e.getSQLState()) && !"42X05".equals(e.getSQLState()))
				throw e;
		}
		return trigs;
	}

	/**
	 * The bulk insert: a PreparedStatement that keeps its two parameters and, on executeUpdate, reads
	 * the rows from the named reader class and inserts them with a parameterised INSERT.
	 */
	private static Object bulkInsert(Object connProxy, Connection conn, Matcher bulk) {
		Object[] params = new Object[2];
		return wrap(PreparedStatement.class, (proxy, m, args) -> {
			switch (m.getName()) {
			case "setObject":
			case "setInt":
				params[(Integer) args[0] - 1] = args[1];
				return null;
			case "close":
				return null;
			case "executeUpdate":
				ResultSet rows = (ResultSet) Class.forName(bulk.group(2))
						.getConstructor(Connection.class, String.class, DataInputStream.class, int.class)
						.newInstance(connProxy, bulk.group(3), params[0], params[1]);
				int n = rows.getMetaData().getColumnCount();
				StringBuilder sql = new StringBuilder("insert into ").append(bulk.group(1)).append(" values (");
				for (int i = 1; i <= n; i++)
					sql.append(i > 1 ? ", ?" : "?");
				int count = 0;
				try (PreparedStatement ps = conn.prepareStatement(sql.append(")").toString())) {
					while (rows.next()) {
						for (int i = 1; i <= n; i++) {
							String v = rows.getString(i);
							if (rows.wasNull())
								ps.setNull(i, ps.getParameterMetaData().getParameterType(i));
							else
								ps.setString(i, v);
						}
						count += ps.executeUpdate();
					}
				}
				return count;
			default:
				throw new SQLFeatureNotSupportedException(m.getName());
			}
		});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

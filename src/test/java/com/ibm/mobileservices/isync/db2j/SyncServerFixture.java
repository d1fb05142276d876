package com.ibm.mobileservices.isync.db2j;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncManager;

import syncserver.SyncServer;

/** Test helper: the sync server stand-in with the shipped definitions, and clients of it. */
abstract class SyncServerFixture {

	static SyncServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 has the OS pick a free port. Clients find it through getPort, so test classes do
		// not clash on a fixed port.
		server = new SyncServer(0, Path.of("stubs/syncserver.properties"));
		// Loads and initializes both provider classes before any client asks ISyncManager for a
		// service.
		Class.forName("com.ibm.mobileservices.isync.db2j.DB2jISyncProvider");
		Class.forName("com.ibm.mobileservices.isync.db2j.DB2PeISyncProvider");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A config store in dir for user mds, with the given extra properties (name, value, ...). */
	static ISyncConfigStore client(File dir, String... props) throws ISyncException {
		return client("isync:db2j:", dir, props);
	}

	static ISyncConfigStore client(String prefix, File dir, String... props) throws ISyncException {
		return client(server.getPort(), prefix, dir, props);
	}

	/** A config store in dir, as a client of the server at port. */
	static ISyncConfigStore client(int port, String prefix, File dir, String... props) throws ISyncException {
		Properties p = new Properties();
		p.setProperty("isync.user", "mds");
		p.setProperty("isync.password", "mdspw");
		// Properties come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < props.length; i += 2)
			p.setProperty(props[i], props[i + 1]);
		return ISyncManager.getISyncService(prefix + "http://127.0.0.1:" + port + "/", p)
				.getConfigStore(dir.getPath());
	}

	/** A server of its own at port (0: a free one), its definitions (lines, user mds added) in dir. */
	static SyncServer server(File dir, int port, String... definitions) throws IOException {
		Path defs = dir.toPath().resolve("server.properties");
		// Replaces any earlier server.properties in dir. For definitions "sets=S1" the file is
		// "user.mds=mdspw\nsets=S1\n", so clients made by client() can log in.
		Files.writeString(defs, "user.mds=mdspw\n" + String.join("\n", definitions) + "\n");
		return new SyncServer(port, defs);
	}

	/** The server's rows of T1, columns joined by ",", sorted. */
	static List<String> serverRows() {
		// Sorting makes the result independent of the server's row order. A NULL column shows as
		// "null".
		return server.rows("T1").stream().map(r -> String.join(",", r)).sorted().toList();
	}

	/** Runs SQL on a client's local database (the default jdbc:db2j:<dir>/syncDB). */
	static void sql(File dir, String... statements) throws SQLException {
		sqlAt("jdbc:db2j:" + dir + "/syncDB", statements);
	}

	static void sqlAt(String url, String... statements) throws SQLException {
		// All statements share one connection. The first one that fails throws, and the rest are
		// not run.
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			for (String sql : statements)
				s.execute(sql);
		}
	}

	/** The rows of a query on a client's local database, columns joined by ",". */
	static List<String> query(File dir, String sql) throws SQLException {
		return queryAt("jdbc:db2j:" + dir + "/syncDB", sql);
	}

	static List<String> queryAt(String url, String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "," : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}
}

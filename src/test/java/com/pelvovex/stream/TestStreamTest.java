/*
 * Runs TestStream.main end to end against a server started by XuguServer.main, then checks that
 * testtable2 holds exactly one row, 123 and AnNa.
 */
package com.pelvovex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.pelvovex.cloudjdbc.XuguServer;

public class TestStreamTest {
	@Test
	public void streamsItsRowIntoTesttable2() throws Exception {
		int port;
		// Binding to port 0 lets the system choose a free port, which is read and then released so
		// the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		XuguServer.main(new String[] { String.valueOf(port) });
		String url = "jdbc:xugu://127.0.0.1:" + port + "/testdb";
		TestStream.main(new String[] { url });
		try (Connection conn = DriverManager.getConnection(url, "SYSDBA", "SYSDBA")) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM testtable2");
			assertTrue(rs.next());
			assertEquals("123 AnNa", rs.getInt(1) + " " + rs.getString(2));
			assertFalse(rs.next());
		}
	}
}

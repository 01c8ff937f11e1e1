/*
 * Tests XuguStreamOutput through the jdbc:xugu driver on an H2 TCP server. It covers copying a
 * whole result set into a table, encoding rows one at a time and sending them through init,
 * execute and flush, and the bit and length rules of the encoding. All tests share one static
 * connection to streamdb, opened before the class and closed after it, and each test uses its own
 * table.
 */
package com.pelvovex.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XuguStreamOutputTest {
	static Server server;
	static Connection conn;
	XuguStreamOutput xs = new XuguStreamOutput();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, which getPort reads back; -ifNotExists lets the first
		// connection create streamdb.
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		// Loading the class runs its static block, which registers the driver with DriverManager.
		Class.forName("com.pelvovex.cloudjdbc.Driver");
		conn = DriverManager.getConnection("jdbc:xugu://127.0.0.1:" + server.getPort() + "/streamdb", "SYSDBA", "SYSDBA");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		conn.close();
		server.stop();
	}

	/**
	 * Builds one entry per type, holding the column index and the type name, so columns("BLOB",
	 * "TEXT") gives [[0, BLOB], [1, TEXT]].
	 */
	static Vector<Vector<Object>> columns(String... types) {
		Vector<Vector<Object>> col_source = new Vector<Vector<Object>>();
		for (int i = 0; i < types.length; i++) {
			col_source.add(new Vector<Object>(Arrays.asList(i, types[i])));
		}
		return col_source;
	}

	@Test
	public void copiesResultSetIntoTable() throws Exception {
		// 70000 exceeds 65535, so these values need the four-byte length width.
		byte[] big = new byte[70000];
		Arrays.fill(big, (byte) 7);
		char[] text = new char[70000];
		Arrays.fill(text, 'x');
		Connection source = DriverManager.getConnection("jdbc:h2:mem:source");
		source.createStatement().execute("CREATE TABLE src (b BLOB, t CLOB, y VARCHAR(10), i INTEGER)");
		PreparedStatement ps = source.prepareStatement("INSERT INTO src VALUES (?, ?, ?, ?)");
		// The row with i null holds the large values; NULL sorts first under ORDER BY i, so that
		// row is read back first.
		for (Object[] row : new Object[][] { { null, null, null, 5 }, { big, new String(text), "1999", null } }) {
			for (int i = 0; i < row.length; i++) {
				ps.setObject(i + 1, row[i]);
			}
			ps.executeUpdate();
		}
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE TABLE t (b BLOB, t CLOB, y VARCHAR(4), i INTEGER)");
		assertEquals("Import Success", xs.getXuguOutputStream(stmt,
				source.createStatement().executeQuery("SELECT * FROM src ORDER BY i"),
				columns("BLOB", "TEXT", "YEAR", "INTEGER"), "t"));
		ResultSet rs = stmt.executeQuery("SELECT * FROM t ORDER BY i");
		assertTrue(rs.next());
		assertArrayEquals(big, rs.getBytes(1));
		assertEquals(new String(text), rs.getString(2));
		assertEquals("1999", rs.getString(3));
		assertNull(rs.getObject(4));
		assertTrue(rs.next());
		assertNull(rs.getBytes(1));
		assertNull(rs.getString(2));
		assertNull(rs.getString(3));
		assertEquals(5, rs.getInt(4));
		assertFalse(rs.next());
		// A missing table, and a string in the INTEGER column, must each give a message starting
		// with Import Failed.
		assertTrue(xs.getXuguOutputStream(stmt, source.createStatement().executeQuery("SELECT 1"),
				columns("INTEGER"), "missing").startsWith("Import Failed "));
		assertTrue(xs.getXuguOutputStream(stmt, source.createStatement().executeQuery("SELECT NULL, NULL, NULL, 'x'"),
				columns("BLOB", "TEXT", "YEAR", "INTEGER"), "t").startsWith("Import Failed "));
		source.close();
	}

	@Test
	public void sendsRowsOneByOne() throws Exception {
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE TABLE r (id INTEGER, name VARCHAR(20), b BLOB, y VARCHAR(4))");
		Vector<Vector<Object>> col_source = columns("INTEGER", "TEXT", "BLOB", "YEAR");
		Vector<Vector<Object>> vrs = new Vector<Vector<Object>>();
		// Rows are encoded before doInit; the YEAR value 1999-12-31 is expected to come back as
		// 1999.
		vrs.add(xs.getXuguOutputStreamByOne(stmt,
				new Vector<Object>(Arrays.asList("1", "AnNa", new byte[] { 1, 2, 3 }, "2024")), col_source));
		vrs.add(xs.getXuguOutputStreamByOne(stmt, new Vector<Object>(Arrays.asList("2", null, null, "1999-12-31")),
				col_source));
		// The order matters: init opens the import on table r, execute sends the encoded rows and
		// flush writes them.
		assertEquals("Init Success", xs.doInit(stmt, "r"));
		assertEquals("Execute Success", xs.doExecute(vrs, stmt));
		assertEquals("DoFlush Success", xs.doFlush(stmt));
		ResultSet rs = stmt.executeQuery("SELECT * FROM r ORDER BY id");
		assertTrue(rs.next());
		assertEquals("1 AnNa 2024", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(4));
		assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(3));
		assertTrue(rs.next());
		assertEquals("2 null null 1999", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
		assertFalse(rs.next());
		assertTrue(xs.doInit(stmt, "missing").startsWith("Init Failed "));
	}

	@Test
	public void encodingRules() {
		// The code reads as two binary digits: the first is 1 when the length exceeds 65535, and
		// the second is 1 for a null value.
		assertEquals("00", xs.getColMeanCode(65535, false));
		assertEquals("01", xs.getColMeanCode(65535, true));
		assertEquals("10", xs.getColMeanCode(65536, false));
		assertEquals("11", xs.getColMeanCode(65536, true));
		assertEquals(2, xs.getColLen(65535));
		assertEquals(4, xs.getColLen(65536));
		// The expected values match OR-ing the code, shifted left by twice the position, into the
		// byte: "10" at position 2 is 0x20, and 0x03 | 0x20 = 0x23; "11" at position 3 is 0xC0,
		// giving 0xC1.
		assertEquals(0x23, xs.getMeanBytes((byte) 0x03, "10", 2));
		assertEquals((byte) 0xC1, xs.getMeanBytes((byte) 0x01, "11", 3));
		// Each non-null value takes three elements (length width, length and bytes), followed by
		// the mean bytes and the record length. That gives 4 × 3 + 2 = 14 elements, and abc fills
		// indexes 3 to 5.
		Vector<Object> row = xs.getXuguOutputStreamByOne(null,
				new Vector<Object>(Arrays.asList("12", "abc", "7", "8", null)),
				columns("INTEGER", "TEXT", "INTEGER", "INTEGER", "YEAR"));
		assertEquals(14, row.size());
		assertEquals(Arrays.asList(2, 3), row.subList(3, 5));
		assertArrayEquals("abc".getBytes(), (byte[]) row.get(5));
		// Five columns at two bits each need two mean bytes; only the null fifth column sets a
		// bit, bit 0 of the second byte.
		assertArrayEquals(new byte[] { 0, 1 }, (byte[]) row.get(12));
		assertEquals(17, row.get(13));
	}
}

// Stand-in for the Xugu server's stream import (DBMS_IMPORT.IMPORT_TABLE_FROM_NET), done on H2: decodes the rows
// that XuguStreamOutput encodes and inserts them into the table on flush.
package com.pelvovex.cloudjdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StreamImport implements InvocationHandler {
	private static final Pattern IMPORT = Pattern
			.compile("(?is)\\s*DBMS_IMPORT\\.IMPORT_TABLE_FROM_NET\\s*\\(\\s*'((?:[^']|'')*)'.*");
	private final Connection conn;
	private final java.sql.Statement stmt;
	private String table = null;
	private boolean[] binary = null;
	private final Vector<Object[]> rows = new Vector<Object[]>();

	StreamImport(Connection conn, java.sql.Statement stmt) {
		this.conn = conn;
		this.stmt = stmt;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "execute":
			Matcher m = IMPORT.matcher((String) args[0]);
			if (m.matches()) {
				open(m.group(1).replace("''", "'"));
				return false;
			}
			break;
		case "sendTaskNum":
			checkOpen();
			return null;
		case "executeStream":
			checkOpen();
			for (Vector<Object> row : (Vector<Vector<Object>>) args[0]) {
				rows.add(decode(row));
			}
			return null;
		case "flush":
			flush();
			return null;
		}
		return Driver.invoke(stmt, method, args);
	}

	private void open(String tableName) throws SQLException {
		ResultSetMetaData md = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=0").getMetaData();
		binary = new boolean[md.getColumnCount()];
		for (int i = 0; i < binary.length; i++) {
			int type = md.getColumnType(i + 1);
			binary[i] = type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY
					|| type == Types.BLOB;
		}
		table = tableName;
		rows.clear();
	}

	private void checkOpen() throws SQLException {
		if (table == null) {
			throw new SQLException("No import open: call DBMS_IMPORT.IMPORT_TABLE_FROM_NET first");
		}
	}

	// each non-null column: length width, length, bytes; then the mean bytes (2 bits a column); then the record length
	private Object[] decode(Vector<Object> row) {
		byte[] meanBytes = (byte[]) row.get(row.size() - 2);
		Object[] values = new Object[binary.length];
		int next = 0;
		for (int i = 0; i < values.length; i++) {
			if ((meanBytes[i / 4] >> (2 * (i % 4)) & 1) == 0) {
				byte[] bytes = (byte[]) row.get(next + 2);
				values[i] = binary[i] ? bytes : new String(bytes);
				next += 3;
			}
		}
		return values;
	}

	private void flush() throws SQLException {
		if (rows.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (?");
		for (int i = 1; i < binary.length; i++) {
			sql.append(", ?");
		}
		try (PreparedStatement ps = conn.prepareStatement(sql.append(")").toString())) {
			for (Object[] values : rows) {
				for (int i = 0; i < values.length; i++) {
					ps.setObject(i + 1, values[i]);
				}
				ps.executeUpdate();
			}
		}
		rows.clear();
	}
}

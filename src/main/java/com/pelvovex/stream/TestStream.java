/*
 * Runs one import by hand: loads the driver, connects with the URL from the first argument if
 * given, encodes one two-column row, then calls doInit, doExecute and doFlush in that order on the
 * same statement.
 */
package com.pelvovex.stream;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

public class TestStream {
	// 列的信息
	Vector<Vector<Object>> col_source = null;
	Statement stmt_aim = null;
	ResultSet rs_source = null;
	// 用于进行 byte 运算
	HashMap<String, Integer> meanCodeHT = null;
	// 存放数据库中的数据
	Vector<Vector<Object>> vrs = new Vector<Vector<Object>>();

	public static void main(String[] args) {
		System.out.println("here");
		try {
			Class.forName("com.pelvovex.cloudjdbc.Driver");
			Connection conn = DriverManager.getConnection(args.length > 0 ? args[0] : "jdbc:xugu://192.168.2.77:5138/testdb", "SYSDBA",
					"SYSDBA");
			Statement stmt2 = conn.createStatement();
			Statement stmt = conn.createStatement();
			Vector<Object> temp0 = new Vector<Object>();
			Vector<Object> temp1 = new Vector<Object>();

			stmt.executeQuery("select * from testtable4");
			temp0.add(0);
			temp0.add("INTEGER");
			temp1.add(0);
			temp1.add("STRING");
			// Each column entry holds an Integer at index 0 and the type name at index 1; the
			// encoder reads only index 1, and both names here fall into its generic string branch.
			Vector<Vector<Object>> col_source = new Vector<Vector<Object>>();
			col_source.add(temp0);
			col_source.add(temp1);
			XuguStreamOutput xs = new XuguStreamOutput();
			// 单行数据
			Vector<Object> row = new Vector<Object>();
			row.add("123");
			row.add("AnNa");
			Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
			// Encoding does not read the statement, so it can run before doInit; "123" and "AnNa"
			// give entries 2, 3, bytes, 2, 4, bytes, one mean byte of 0, and a total of 3+2+4+2+1
			// = 12.
			rows.add(xs.getXuguOutputStreamByOne(stmt, row, col_source));
			xs.doInit(stmt, "testtable2");
			xs.doExecute(rows, stmt);
			xs.doFlush(stmt);
			stmt.close();
			stmt2.close();
			conn.close();
		} catch (ClassNotFoundException | SQLException e) {
			e.printStackTrace();
		}

	}

}

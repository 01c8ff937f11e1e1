// Stand-in for the Xugu JDBC driver's statement: ordinary SQL runs on H2, plus the stream import (see StreamImport).
package com.pelvovex.cloudjdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

public interface Statement extends java.sql.Statement {
	void sendTaskNum(long taskNum) throws SQLException;

	void executeStream(Vector<Vector<Object>> rows) throws SQLException;

	void flush() throws SQLException, IOException;
}

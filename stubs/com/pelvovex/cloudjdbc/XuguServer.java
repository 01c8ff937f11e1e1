// Stand-in for the Xugu server: an H2 TCP server on loopback (port 5138 unless the first argument says otherwise)
// holding the in-memory database testdb, created as SYSDBA from testdb.sql. Runs until stopped.
package com.pelvovex.cloudjdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.tools.Server;

public class XuguServer {
	public static void main(String[] args) throws SQLException {
		DriverManager.getConnection("jdbc:h2:mem:testdb;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/testdb.sql'",
				"SYSDBA", "SYSDBA");
		Server server = Server.createTcpServer("-tcpPort", args.length > 0 ? args[0] : "5138").start();
		System.out.println("Stand-in Xugu server at jdbc:xugu://127.0.0.1:" + server.getPort() + "/testdb");
	}
}

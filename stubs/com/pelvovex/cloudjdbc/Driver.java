// Stand-in for the Xugu JDBC driver (the maker's, not to be had here): jdbc:xugu://host:port/db connects to
// the in-memory database db of the H2 TCP server at host:port, and its statements are Statement proxies.
package com.pelvovex.cloudjdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Driver extends org.h2.Driver {
	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:xugu://");
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection conn = super.connect(url.replaceFirst("^jdbc:xugu://([^/]*)/", "jdbc:h2:tcp://$1/mem:")
				+ ";DB_CLOSE_DELAY=-1", info);
		return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = invoke(conn, method, args);
					if (!method.getName().equals("createStatement")) {
						return result;
					}
					return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { Statement.class },
							new StreamImport(conn, (java.sql.Statement) result));
				});
	}

	static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

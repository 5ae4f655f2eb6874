/*
 * Stand-in for Oracle's JDBC driver, for the tests and the local run only (never in the war).
 * It takes the thin URL jdbc:oracle:thin:@HOST:PORT:SID that util.MyFactory builds and hands on to
 * MariaDB Connector/J at HOST:3306, database SID, with sql_mode=ORACLE for the session, so that the
 * service's Oracle SQL runs unchanged on MariaDB.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

	private static final Pattern THIN = Pattern.compile("jdbc:oracle:thin:@([^:/]+):\\d+:(\\w+)");

	private final Driver mariadb = new org.mariadb.jdbc.Driver();

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = THIN.matcher(url);
		if (!m.matches()) {
			return null;
		}
		return mariadb.connect("jdbc:mariadb://" + m.group(1) + ":3306/" + m.group(2)
				+ "?sessionVariables=sql_mode=ORACLE", info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return THIN.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

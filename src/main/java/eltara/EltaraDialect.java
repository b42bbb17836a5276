/*
 * Static helpers for reaching the server through the PostgreSQL JDBC driver: they build URLs, open
 * connections with retries, and run statements with different error handling. getConnection
 * retries failed logins with a fixed sleep and then sets a long statement timeout on each new
 * connection. execute and executeUpdate pass errors up, executeSwallowException only logs them,
 * and executeQuery turns them into a null result.
 */
package eltara;

import generic.AbstractDialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.GlobalSettings;

public class EltaraDialect extends AbstractDialect {
	private static final Logger LOG = LoggerFactory.getLogger(EltaraDialect.class);

	static {
		// Loads the driver class the first time this class is used. A missing driver is only
		// printed, so the failure surfaces later at DriverManager.getConnection.
		try {
			Class.forName(EltaraDialect.getJdbcDriver());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String getJdbcDriver() {
		return "org.postgresql.Driver";
	}

	public static String getJdbcUrl(String ip, String port, String database) {
		return getOriginalJdbcUrl(ip, port, database) + "?targetServerType=master";
	}

	public static String getOriginalJdbcUrl(String ip, String port, String database) {
		return "jdbc:postgresql://" + ip.trim() + ":" + port.trim() + "/" + database.trim();
	}

	private static String appendOption(String url, String optName, String optValue) {
		String appendString = optName + "=" + optValue;

		if (!url.contains("?") && !url.contains("&")) {
			url = url + "?" + appendString;
		} else {
			if (url.endsWith("?")) {
				url = url + appendString;
			} else if (url.endsWith("&")) {
				url = url + appendString;
			} else {
				url = url + "&" + appendString;
			}
		}
		return url;
	}

	/**
	 * Used where a failing statement may be ignored: the error message is logged at warn and
	 * nothing is thrown.
	 */
	public static void executeSwallowException(Connection connection, String sql) {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
			LOG.info("Executed sql: " + sql);
		} catch (SQLException e) {
			LOG.warn(e.getMessage());
		}
	}

	public static void execute(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
			LOG.info("Executed sql: " + sql);
		}
	}

	/**
	 * Any error is logged at info and yields null instead of an exception, so callers must check
	 * the result for null.
	 */
	public static ResultSet executeQuery(Connection connection, PreparedStatement preparedStatement, String sql) throws SQLException {
		LOG.info("execute query sql -- " + sql);
		try {
			preparedStatement = connection.prepareStatement(sql);
			return preparedStatement.executeQuery();
		} catch (Exception e) {
			LOG.info(e.getMessage());
			return null;
		}
	}

	/**
	 * Logs and rethrows any error, so 0 means no rows changed.
	 */
	public static int executeUpdate(Connection connection, String sql) throws SQLException {
		LOG.info("execute update sql -- " + sql);
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = connection.prepareStatement(sql);
			return preparedStatement.executeUpdate();
		} catch (Exception e) {
			LOG.info(e.getMessage());
			throw e;
		} finally {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
	}
	
	public static Connection getConnection(String url, String username, String password) throws SQLException {
		return getConnection(url, username, password, null);
	}
	
	public static Connection getConnection(String url, String username, String password, Properties env) throws SQLException {
		Connection connection = null;
		// Counts the retries allowed after the first attempt. Because the check is retried >
		// totalRetryTimes, up to totalRetryTimes + 2 attempts are made: with a quotient of 3,
		// attempts run at retried 0 through 4, and the fifth failure is thrown.
		int totalRetryTimes = GlobalSettings.MAX_RETRY_SECONDS/GlobalSettings.RETRY_SLEEP_SECONDS;
		int retried = 0;

		while(true) {
			try {
				// The 3600-second login timeout is set on DriverManager, so it applies JVM-wide to
				// every driver login.
				DriverManager.setLoginTimeout(3600);
				if (env != null) {
					connection = DriverManager.getConnection(url, env);
				} else {
					connection = DriverManager.getConnection(url, username, password);
				}
				break;

			}catch(SQLException sqlEx) {
				LOG.error("Create Connection of " + url + " Exception at " + retried + " times: " ,sqlEx);
				if(retried > totalRetryTimes) {
					throw sqlEx;
				}
				retried ++;
				try {
					long sleepMillSeconds=TimeUnit.SECONDS.toMillis(GlobalSettings.RETRY_SLEEP_SECONDS);
					LOG.info("Create Connection of " + url + " failed, and sleep " + sleepMillSeconds + " ms...");
					Thread.sleep(sleepMillSeconds);
				} catch (InterruptedException e) {
					LOG.error("Create Connection of " + url + " Exception: " , e);
					// Keeps the interrupt and fails with the last connection error.
					Thread.currentThread().interrupt();
					throw sqlEx;
				}
			}
		}
		// set query timeout = 72h
		executeSwallowException(connection, "set statement_timeout to 259200000");
		return connection;
	}
}

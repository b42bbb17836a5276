/*
 * Models one server reached through its postgres maintenance database. It detects the server's
 * major-version tag once at construction, lists the user databases, creates databases on request,
 * and builds EltaraDB objects for them. Every constructor opens a connection through getVersion,
 * so the server must be reachable within the dialect's retry window just to construct an instance.
 * The version, credentials, OSS settings and the foreign server and transfer schema names are
 * copied into each EltaraDB that getDB creates.
 */
package eltara;

import generic.AbstractDB;
import generic.AbstractInstance;
import generic.AbstractOSS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.GlobalSettings;

/**
 * A server reached through its postgres database. It hands out EltaraDB objects that share its
 * credentials, OSS settings and version.
 */
public class EltaraInstance extends  AbstractInstance{
	public static final Logger LOGGER = LoggerFactory.getLogger(EltaraInstance.class);
	String ip;
	String port;
	String user;
	String password;
	String jdbcUrl;
	/**
	 * Defaults used unless the seven-argument constructor overrides them. EltaraDB uses them for
	 * the foreign server and for the schema that holds the transfer tables.
	 */
	String serverName = "oss_transfer_server";
	String transferSchemaName = "transfer_schema";
	OSSInstance ossInstance;
	String version;

	public EltaraInstance(String ip, String port, String user, String password) throws SQLException {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
		this.jdbcUrl = EltaraDialect.getJdbcUrl(ip, port, "postgres");
		// Called last, after the URL and credentials are set. A failed query leaves version as the
		// empty string rather than throwing.
		this.version = getVersion(this.jdbcUrl, user, password);
	}

	public EltaraInstance(String ip, String port, String user, String password, OSSInstance ossInstance) throws SQLException {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
		this.jdbcUrl = EltaraDialect.getJdbcUrl(ip, port, "postgres");
		this.ossInstance = ossInstance;
		this.version = getVersion(this.jdbcUrl, user, password);
	}

	public EltaraInstance(String ip, String port, String user, String password, String serverName, String transferSchemaName, OSSInstance ossInstance) throws SQLException {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
		this.jdbcUrl = EltaraDialect.getJdbcUrl(ip, port, "postgres");
		this.ossInstance = ossInstance;
		this.transferSchemaName = transferSchemaName;
		this.serverName = serverName;
		this.version = getVersion(this.jdbcUrl, user, password);
	}

	@Override
	public void setObjectStorageInstance(AbstractOSS ossInstance) {
		// Only affects EltaraDB objects made by later getDB calls, since getDB passes the current
		// value. An AbstractOSS that is not an OSSInstance fails the cast with ClassCastException.
		this.ossInstance  = (OSSInstance) ossInstance;
	}

	public String getIp()
	{
		return this.ip;
	}

	public String getPort()
	{
		return this.port;
	}

	public String getUser()
	{
		return this.user;
	}

	public String getPassword()
	{
		return this.password;
	}

	public String getJdbcUrl()
	{
		return this.jdbcUrl;
	}

	public String getServerName()
	{
		return this.serverName;
	}

	public String getTransferSchemaName()
	{
		return this.transferSchemaName;
	}

	public OSSInstance getOssInstance()
	{
		return this.ossInstance;
	}

	public String getVersion()
	{
		return this.version;
	}

	@Override
	public List<String> getDBList() throws Exception {
		List<String> dbList = new ArrayList<>();
		LOGGER.info("Starting getting DBList from " + jdbcUrl);
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try{
			connection = EltaraDialect.getConnection(jdbcUrl, user, password);
			preparedStatement = connection.prepareStatement("SELECT datname FROM pg_database;");
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				String dbName = rs.getString("datname");
				// Template databases and two named system databases are skipped; every other name,
				// including postgres itself, is returned.
				if (!dbName.equals("template0") && !dbName.equals("template1") && !dbName.equals("aurora") && !dbName.equals("adbpgadmin")) {
					dbList.add(dbName);
				}
			}
		}catch (Exception e) {
			LOGGER.error("Error getting DBList from " + jdbcUrl, e);
			throw e;
		}finally {
			if(rs != null) {
				rs.close();
			}
			if(preparedStatement != null) {
				preparedStatement.close();
			}
			if(connection != null) {
				connection.close();
			}
		}
		return dbList;
	}

	@Override
	public AbstractDB getDB(String dbName) {
		// The new URL points at dbName on the same host and port and keeps the
		// targetServerType=master option.
		return new EltaraDB(EltaraDialect.getJdbcUrl(ip, port, dbName), user, password, dbName, serverName, transferSchemaName, ossInstance, version);
	}

	/**
	 * Maps the text of version() to a tag: the major-7 marker gives ADB_7X_TAG, the major-6 marker
	 * gives ADB_6X_TAG, and any other text gives ADB_4X_TAG. If the query returns no row or fails,
	 * the empty string is returned after logging, and the finally block still closes the
	 * resources.
	 */
	public String getVersion(String jdbcUrl, String user, String password) throws SQLException {
		LOGGER.info("Starting getting version from " + jdbcUrl);
		String version = "";
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try{
			connection = EltaraDialect.getConnection(jdbcUrl, user, password);
			preparedStatement = connection.prepareStatement("select version();");
			rs = preparedStatement.executeQuery();
			if(rs.next()){
				String ver = rs.getString(1);
				if(ver.contains("Greenplum Database 7")){
					version = GlobalSettings.ADB_7X_TAG;
				}
				else if(ver.contains("Greenplum Database 6")){
					version = GlobalSettings.ADB_6X_TAG;
				}
				else{
					version = GlobalSettings.ADB_4X_TAG;
				}
			}
		}catch (Exception e) {
			LOGGER.error("Error getting Version from " + jdbcUrl, e);
			return version;
		}finally {
			if(rs != null) {
				rs.close();
			}
			if(preparedStatement != null) {
				preparedStatement.close();
			}
			if(connection != null) {
				connection.close();
			}
		}
		return version;
	}

	public void createDB(String dbName) throws SQLException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try{
			connection = EltaraDialect.getConnection(jdbcUrl, user, password);
			// The name is bound as a parameter for the existence check. CREATE DATABASE cannot
			// take parameters, so there the name is quoted instead, with embedded double quotes
			// doubled: a"b is sent as "a""b". A database that already exists is left alone.
			preparedStatement = connection.prepareStatement("SELECT EXISTS (SELECT FROM pg_database WHERE datname = ?)");
			preparedStatement.setString(1, dbName);
			rs = preparedStatement.executeQuery();
			// An EXISTS query always returns one row, and PostgreSQL labels its unnamed boolean
			// column exists, which getBoolean reads.
			rs.next();
			if(!rs.getBoolean("exists"))
			EltaraDialect.executeUpdate(connection, String.format("CREATE DATABASE \"%s\"", dbName.replace("\"", "\"\"")));

		}catch (Exception e) {
			LOGGER.error("Failed creating database " + dbName, e);
			throw e;
		}finally {
			if(connection != null) {
				connection.close();
			}
		}
	}
}

/*
 * Represents one database on the server: it lists the database's user tables, hands out
 * EltaraTable objects for them, and prepares or removes the OSS foreign server, user mapping and
 * transfer schema those tables move data through. EltaraInstance.getDB builds it with a
 * database-specific URL plus the instance's credentials, names, OSS settings and version tag, and
 * that tag picks which catalog query getTableList runs. setup must run before any table's
 * outputTableData or inputTableData, because those create foreign tables in the transfer schema on
 * the server made here. cleanup's cascading drops remove those tables again.
 */
package eltara;

import generic.AbstractDB;
import generic.AbstractDDL;
import generic.AbstractTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.GlobalSettings;

public class EltaraDB extends AbstractDB{
	public static final Logger LOGGER = LoggerFactory.getLogger(EltaraDB.class);
	/**
	 * Set once in the constructor and read back by EltaraTable through the getters, so it can open
	 * its own connections and name the server and schema.
	 */
	String jdbcUrl;
	String user;
	String password;
	String dbName;
	String serverName;
	String transferSchemaName;
	OSSInstance ossInstance;
	String version;

	public EltaraDB(String jdbcUrl, String user, String password, String dbName, String serverName, String transferSchemaName, OSSInstance ossInstance, String version) {
		this.jdbcUrl = jdbcUrl;
		this.user = user;
		this.password = password;
		this.dbName = dbName;
		this.serverName = serverName;
		this.transferSchemaName = transferSchemaName;
		this.ossInstance = ossInstance;
		this.version = version;
	}

	public String getJdbcUrl()
	{
		return this.jdbcUrl;
	}

	public String getUser()
	{
		return this.user;
	}
	
	public String getPassword()
	{
		return this.password;
	}

	public String getDbName()
	{
		return this.dbName;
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
	public List<String> getTableList() throws Exception {
		List<String> tableList = new ArrayList<>();
		LOGGER.info("Starting getting tableList from " + jdbcUrl);
		StringBuilder sb = new StringBuilder(512);
		// The tag comes from EltaraInstance.getVersion; an empty tag from a failed version probe
		// falls to the else branch.
		if(this.version.equals(GlobalSettings.ADB_7X_TAG))
		{
			// Partition children are dropped by relispartition = false, and partitioned parents
			// (relkind 'p') report relhassubclass false so they are listed like plain tables.
			// Joining gp_distribution_policy keeps only relations that have a distribution policy.
			// The third column here is relkind, not relstorage.
			sb.append("SELECT * FROM ( \n");
			sb.append("SELECT n.nspname, c.relname,c.relkind, \n");
			sb.append("CASE \n");
			sb.append("WHEN c.relkind = 'p' THEN false \n");
			sb.append("ELSE c.relhassubclass \n");
			sb.append("END AS relhassubclass, c.relkind \n");
			sb.append("FROM pg_class c JOIN pg_namespace n ON (c.relnamespace=n.oid) JOIN pg_catalog.gp_distribution_policy p ON (c.oid = p.localoid) \n");
			sb.append("WHERE c.relispartition = false \n");
			sb.append(") f WHERE f.nspname NOT IN ('gpexpand', 'pg_bitmapindex', 'information_schema', 'gp_toolkit') AND f.nspname NOT LIKE 'pg_temp_%'; \n");

		}
		else
		{
			// The first half keeps tables that appear in no partition catalog row, neither as a
			// child rule nor as a parent. The second half adds back only top-level partitioned
			// parents (parlevel 0) with relhassubclass forced to 'f', so a partitioned table is
			// listed once and its partitions never are. This branch also hides the gptransfer
			// schema.
			sb.append("SELECT * FROM ( \n");
			sb.append("SELECT n.nspname, c.relname, c.relstorage, c.relhassubclass, c.relkind \n");
			sb.append("FROM pg_class c JOIN pg_namespace n ON (c.relnamespace=n.oid) JOIN pg_catalog.gp_distribution_policy p ON (c.oid = p.localoid) \n");
			sb.append("LEFT JOIN (SELECT parchildrelid AS relid FROM pg_partition_rule UNION ALL SELECT parrelid AS relid FROM pg_partition) p1 ON (c.oid = p1.relid) \n");
			sb.append("WHERE p1.relid IS NULL \n");
			sb.append("UNION ALL \n");
			sb.append("SELECT n.nspname, c.relname, c.relstorage, 'f' AS relhassubclass, c.relkind \n");
			sb.append("FROM pg_class c JOIN pg_namespace n ON (c.relnamespace=n.oid) JOIN pg_catalog.gp_distribution_policy p ON (c.oid = p.localoid) \n");
			sb.append("WHERE c.oid IN (SELECT parrelid FROM pg_partition WHERE parlevel=0) \n");
			sb.append(") f WHERE f.nspname NOT IN ('gpexpand', 'pg_bitmapindex', 'information_schema', 'gp_toolkit', 'gptransfer') AND f.nspname NOT LIKE 'pg_temp_%'; \n");

		}
		String query = sb.toString();
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		// Any error is logged and rethrown unchanged, and the finally block releases the result
		// set, statement and connection in reverse order either way.
		try{
			connection = EltaraDialect.getConnection(jdbcUrl, user, password);
			preparedStatement = connection.prepareStatement(query);
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				String schemaName = rs.getString(1);
				String tableName = rs.getString(2);
				String relstorage = rs.getString(3);
				String relkind = rs.getString(5);
				// Only relkind 'r' and 'p' rows are kept, minus relstorage 'x' and 'f'. Names are
				// built as db.schema.table, e.g. "sales.public.orders", which EltaraTable splits on
				// the dots.
				if((relkind.equals("r") || relkind.equals("p")) && !relstorage.equals("x") && !relstorage.equals("f"))
				tableList.add(dbName + "."  + schemaName + "." + tableName);
			}
		}catch (Exception e) {
			LOGGER.error("Error getting tableList from " + jdbcUrl, e);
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
		return tableList;
	}


	@Override
	public AbstractTable getTable(String fullTableName)
	{
		return new EltaraTable(fullTableName, ossInstance, this);
	}

	@Override
	public AbstractTable getTable(String fullTableName, String newFullTableName)
	{
		return new EltaraTable(fullTableName, newFullTableName, ossInstance, this);
	}

	@Override
	public AbstractDDL getDDL(){
		return null;
	}

	public void createServerAndUser()
	{
		// DROP SERVER ... CASCADE also removes the user mapping and any foreign tables left from
		// an earlier run, and the schema is dropped as well, so the CREATE statements below start
		// from nothing and the method can be rerun. Names and OSS values are pasted into the SQL
		// as given.
		String dropServer = String.format("DROP SERVER IF EXISTS %s CASCADE;", serverName);
		String dropSchema = String.format("DROP SCHEMA IF EXISTS %s CASCADE;", transferSchemaName);
		String createServer = String.format("CREATE SERVER %s FOREIGN DATA WRAPPER oss_fdw OPTIONS (bucket '%s', endpoint '%s');", serverName, ossInstance.getBucket(), ossInstance.getEndpoint());
		String createUser = String.format("CREATE USER MAPPING FOR PUBLIC SERVER %s OPTIONS (id '%s', key '%s');", serverName, ossInstance.getAccessKey(), ossInstance.getSecretKey());
		String createSchema = String.format("CREATE SCHEMA %s", transferSchemaName);
		// All five statements share one connection and run in order. The first failure skips the
		// rest, and the error is only logged, so setup returns normally even when the server or
		// schema was not created.
		try (Connection connection = EltaraDialect.getConnection(jdbcUrl, user, password)) {
			EltaraDialect.execute(connection, dropServer);
			EltaraDialect.execute(connection, dropSchema);
			EltaraDialect.execute(connection, createServer);
			// run without logging the statement, it carries the OSS keys
			try (Statement statement = connection.createStatement()) {
				statement.execute(createUser);
			}
			EltaraDialect.execute(connection, createSchema);
		} catch (Exception e) {
			LOGGER.error("Failed creating database " + dbName, e);
		}
	}

	public void dropServerAndUser()
	{
		String dropServer = String.format("DROP SERVER IF EXISTS %s CASCADE;", serverName);
		String dropSchema = String.format("DROP SCHEMA IF EXISTS %s CASCADE;", transferSchemaName);
		// Same drop pair as in createServerAndUser; errors are logged, not thrown.
		try (Connection connection = EltaraDialect.getConnection(jdbcUrl, user, password)) {
			EltaraDialect.execute(connection, dropServer);
			EltaraDialect.execute(connection, dropSchema);
		} catch (Exception e) {
			LOGGER.error("Failed creating database " + dbName, e);
		}
	}

	@Override
	public void setup()
	{
		// Runs the drop-and-recreate sequence, so calling setup again resets the transfer schema
		// and foreign server.
		this.createServerAndUser();
		return;
	}

	@Override
	public void cleanup()
	{
		// The cascading drops also remove every foreign table the tables created in the transfer
		// schema.
		this.dropServerAndUser();
		return;
	}
}

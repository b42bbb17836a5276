/*
 * Moves one table's rows between the database and OSS through a foreign table in the transfer
 * schema. outputTableData creates a foreign table shaped like the source table and inserts the
 * table's rows into it. inputTableData creates one shaped like the target table and copies its
 * rows into the target. Both point at the directory named after the source db, schema and table,
 * so data written for a.s.t is read back even when the target name differs. Both need the foreign
 * server and transfer schema made by EltaraDB.setup.
 */
package eltara;

import generic.AbstractTable;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EltaraTable extends AbstractTable{
	public static final Logger LOGGER = LoggerFactory.getLogger(EltaraTable.class);
	String tableName;
	String schemaName;
	String dbName;
	String fullTableName;
	String newFullTableName;
	String newTableName;
	String newSchemaName;
	String newDbName;
	OSSInstance ossInstance;
	EltaraDB eltaraDB;

	public EltaraTable(String tableName, String schemaName, String dbName, OSSInstance ossInstance, EltaraDB eltaraDB) {
		this.tableName = tableName;
		this.schemaName = schemaName;
		this.dbName = dbName;
		this.ossInstance = ossInstance;
		this.eltaraDB = eltaraDB;
	}

	/**
	 * Splits db.schema.table on dots. The new names copy the old ones, so input goes back into a
	 * table of the same name. A name with fewer than two dots throws
	 * ArrayIndexOutOfBoundsException, and a dot inside any part shifts the pieces.
	 */
	public EltaraTable(String fullTableName, OSSInstance ossInstance, EltaraDB eltaraDB) {
		this.fullTableName = fullTableName;
		this.ossInstance = ossInstance;
		this.dbName = fullTableName.split("\\.")[0];
		this.schemaName = fullTableName.split("\\.")[1];
		this.tableName = fullTableName.split("\\.")[2];
		this.newDbName = fullTableName.split("\\.")[0];
		this.newSchemaName = fullTableName.split("\\.")[1];
		this.newTableName = fullTableName.split("\\.")[2];
		this.eltaraDB = eltaraDB;
	}

	public EltaraTable(String fullTableName, String newFullTableName, OSSInstance ossInstance, EltaraDB eltaraDB) {
		this.fullTableName = fullTableName;
		this.ossInstance = ossInstance;
		this.dbName = fullTableName.split("\\.")[0];
		this.schemaName = fullTableName.split("\\.")[1];
		this.tableName = fullTableName.split("\\.")[2];
		this.newFullTableName = newFullTableName;
		this.newDbName = newFullTableName.split("\\.")[0];
		this.newSchemaName = newFullTableName.split("\\.")[1];
		this.newTableName = newFullTableName.split("\\.")[2];
		this.eltaraDB = eltaraDB;
	}

	/**
	 * Wraps the name in double quotes as given, so the server matches it case-sensitively.
	 */
	public String getNameWithQuote(String name) {
		return "\"" + name + "\"";
	}
	
	@Override
	public String getFullTableName()
	{
		return this.fullTableName;
	}

	/**
	 * Example: sales.public.orders gives sales_public_orders, used as the subdirectory under the
	 * OSS root dir.
	 */
	private String getTableNameDir(){
		return this.dbName + "_" + this.schemaName + "_" + this.tableName;
	}

	@Override
	public void outputTableData() throws Exception{
		// With the default schema name, sales.public.orders creates
		// "transfer_schema"."public_orders" LIKE "public"."orders" reading and writing
		// root/sales_public_orders/. LIKE copies the columns, so the foreign table matches the
		// source.
		String foreignTable = String.format("CREATE FOREIGN TABLE %s.%s ( LIKE %s.%s) SERVER %s OPTIONS ( dir '%s/%s/', format '%s', encoding 'UTF8');",
				getNameWithQuote(eltaraDB.getTransferSchemaName()), getNameWithQuote(this.schemaName + '_' + this.tableName), getNameWithQuote(this.schemaName), getNameWithQuote(this.tableName), eltaraDB.getServerName(),
				this.ossInstance.getRootDir(), getTableNameDir(), this.ossInstance.getFormat());
		String outputSQL = String.format("INSERT INTO %s.%s SELECT * FROM %s.%s;",
				getNameWithQuote(eltaraDB.getTransferSchemaName()), getNameWithQuote(this.schemaName + '_' + this.tableName), getNameWithQuote(this.schemaName), getNameWithQuote(this.tableName));
		
		try (Connection connection = EltaraDialect.getConnection(eltaraDB.getJdbcUrl(), eltaraDB.getUser(), eltaraDB.getPassword())) {
			EltaraDialect.execute(connection, foreignTable);
			int res = EltaraDialect.executeUpdate(connection, outputSQL);
			LOGGER.info("Successfully " + res + " tuples output from " + this.fullTableName + " to " + this.ossInstance.getRootDir() + "/" + getTableNameDir() + "/");
		} catch (Exception e) {
			LOGGER.error("Failed output data from " + this.fullTableName, e);
			throw new Exception("Failed output data from " + this.fullTableName, e);
		}
	}

	@Override
	public void inputTableData() throws Exception {
		// Names come from newSchemaName and newTableName, but the directory comes from
		// getTableNameDir, which uses the source names. So with sales.public.orders mapped to
		// sales2.archive.orders, rows under sales_public_orders/ are read into "archive"."orders",
		// which must already exist for LIKE to work.
		String foreignTable = String.format("CREATE FOREIGN TABLE %s.%s ( LIKE %s.%s) SERVER %s OPTIONS ( dir '%s/%s/', format '%s', encoding 'UTF8');",
				getNameWithQuote(eltaraDB.getTransferSchemaName()), getNameWithQuote(this.newSchemaName + '_' + this.newTableName), getNameWithQuote(this.newSchemaName), getNameWithQuote(this.newTableName), eltaraDB.getServerName(),
				this.ossInstance.getRootDir(), getTableNameDir(), this.ossInstance.getFormat());

		String inputSQL = String.format("INSERT INTO %s.%s SELECT * FROM %s.%s;",
				getNameWithQuote(this.newSchemaName), getNameWithQuote(this.newTableName), getNameWithQuote(eltaraDB.getTransferSchemaName()), getNameWithQuote(this.newSchemaName + '_' + this.newTableName));
		
		try (Connection connection = EltaraDialect.getConnection(eltaraDB.getJdbcUrl(), eltaraDB.getUser(), eltaraDB.getPassword())) {
			EltaraDialect.execute(connection, foreignTable);
			int res = EltaraDialect.executeUpdate(connection, inputSQL);
			LOGGER.info("Successfully " + res + " tuples input from " + this.ossInstance.getRootDir() + "/" + getTableNameDir() + "/ to " +this.fullTableName);
		} catch (Exception e) {
			LOGGER.error("Failed input data from " + this.fullTableName + " error info: " + e.getMessage());
			throw new Exception("Failed input data from " + this.fullTableName);
		}
	}
}

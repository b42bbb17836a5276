/*
 * Implements the database contract over JDBC. The constructor stores connection settings, a
 * transfer schema name and an S3Instance. getTableList queries the system catalog for ordinary
 * tables, and getTable and getDDL hand out RedshiftTable and RedshiftDDL objects built with a
 * reference to this instance. Each getTableList call opens and closes its own connection, while
 * setup and cleanup do no work.
 */
package redshift;

import generic.AbstractDB;
import generic.AbstractDDL;
import generic.AbstractTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedshiftDB extends AbstractDB {
    public static final Logger LOGGER = LoggerFactory.getLogger(RedshiftDB.class);
    String jdbcUrl;
    String user;
    String password;
    String dbName;
    String serverName;
    String transferSchemaName;
    /**
     * Passed to every RedshiftTable this instance creates.
     */
    S3Instance s3Instance;

    public RedshiftDB(String jdbcUrl, String user, String password, String dbName, String serverName, String transferSchemaName, S3Instance s3Instance) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        this.dbName = dbName;
        this.serverName = serverName;
        this.transferSchemaName = transferSchemaName;
        this.s3Instance = s3Instance;
    }

    public String getJdbcUrl() {
        return this.jdbcUrl;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getTransferSchemaName() {
        return this.transferSchemaName;
    }

    /**
     * Any failure is logged and rethrown.
     */
    public List<String> getTableList() throws Exception{
        // Stays empty when the catalog query returns no rows, and is then returned as is.
        List<String> tableList = new ArrayList<String>();

        LOGGER.info("Starting getting tableList from " + this.jdbcUrl);

        StringBuilder sb = new StringBuilder(512);
        // relkind 'r' keeps only ordinary tables, the two system schemas are excluded, and rows
        // come sorted by schema and then table name.
        sb.append("SELECT * FROM ( \n");
        sb.append("SELECT n.nspname, c.relname \n");
        sb.append("FROM pg_class c INNER JOIN pg_namespace n ON c.relnamespace=n.oid \n");
        sb.append("WHERE c.relkind = 'r' and n.nspname NOT IN ('pg_catalog','information_schema') \n");
        sb.append("ORDER BY n.nspname, c.relname) f; \n");
        String query = sb.toString();

        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try{
            // A new connection is opened on every call, and no connection is stored on the
            // instance.
            connection = RedshiftDialect.getConnection(this.jdbcUrl, this.user, this.password);
            preparedStatement = connection.prepareStatement(query);
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                String schemaName = rs.getString(1);
                String tableName = rs.getString(2);
                // Names are three-part, so dbName "dev", schema "public" and table "orders" give
                // "dev.public.orders".
                tableList.add(this.dbName + "." + schemaName + "." + tableName);
            }
        }catch(Exception e){
            LOGGER.error("Failed to get tableList from " + this.jdbcUrl, e);
            // The original exception propagates after logging, and the partly filled list is
            // discarded.
            throw e;
        }finally{
            // Resources close in reverse order of opening, each in its own try, so a failing close
            // is logged without skipping the others or replacing an exception already thrown.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    LOGGER.error("Failed to close ResultSet", e);
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    LOGGER.error("Failed to close PreparedStatement", e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LOGGER.error("Failed to close Connection", e);
                }
            }
        }

        return tableList;
    }

    public AbstractTable getTable(String fullTableName) {
        // A new handle is built on every call and none are cached.
        return new RedshiftTable(fullTableName, this.s3Instance, this);
    }

    public AbstractTable getTable(String fullSourceTableName, String fullTargetTableName){
        return new RedshiftTable(fullSourceTableName, this.s3Instance, this);
    }

    public void setup(){
        return;
    }

    public void cleanup(){
        return;
    }

    /**
     * A new DDL object bound to this database is returned on each call.
     */
    public AbstractDDL getDDL(){
        return new RedshiftDDL(this);
    }
}

/*
 * Lists the user databases of one Redshift cluster and hands out a RedshiftDB for each database.
 * Listing always connects to the dev database through jdbcUrl. getDB builds a URL for the named
 * database and passes along the credentials, the transfer server and schema names, and whatever
 * S3Instance setObjectStorageInstance stored, which is null until that method is called.
 */
package redshift;

import generic.AbstractDB;
import generic.AbstractInstance;
import generic.AbstractOSS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedshiftInstance extends AbstractInstance
{
    public static final Logger LOGGER = LoggerFactory.getLogger(RedshiftInstance.class);

    String ip;
    String port;
    String user;
    String password;
    String jdbcUrl;
    /**
     * These defaults are used by the four-argument constructor; the six-argument one replaces
     * both.
     */
    String serverName = "s3_transfer_server";
    String transferSchemaName = "transfer_schema";
    S3Instance s3Instance;

    public RedshiftInstance(String ip, String port, String user, String password)
    {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.jdbcUrl = RedshiftDialect.getJdbcUrl(ip, port, "dev");
        this.s3Instance = null;
    }


    public RedshiftInstance(String ip, String port, String user, String password, String serverName, String transferSchemaName)
    {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.jdbcUrl = RedshiftDialect.getJdbcUrl(ip, port, "dev");
        this.serverName = serverName;
        this.transferSchemaName = transferSchemaName;
        this.s3Instance = null;
    }


    @Override
    public void setObjectStorageInstance(AbstractOSS s3Instance)
    {
        // The cast throws ClassCastException for any other AbstractOSS subtype.
        this.s3Instance = (S3Instance)s3Instance;
    }

    @Override
    public List<String> getDBList() throws Exception
    {

        List<String> dbList = new ArrayList<>();
        LOGGER.info("Starting getting DBList from " + this.jdbcUrl);
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try
        {
            // Each call opens a new connection with the dialect's retries and closes it in
            // finally, after the result set and the statement.
            connection = RedshiftDialect.getConnection(this.jdbcUrl, this.user, this.password);
            preparedStatement = connection.prepareStatement("SELECT datname FROM pg_database;");
            rs = preparedStatement.executeQuery();
            while (rs.next())
            {
                String dbName = rs.getString("datname");
                // exclude template and system databases
                if (!(dbName.equals("template0") || dbName.equals("template1") || dbName.startsWith("padb_")
                        || dbName.equals("awsdatacatalog") || dbName.equals("sys:internal")))
                {
                    // Names starting with padb_ are dropped by prefix, the other excluded names
                    // only on an exact match.
                    dbList.add(dbName);
                }

            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error getting DBList from " + this.jdbcUrl, e);
            // The exception is logged and rethrown unchanged, so no partial list is returned.
            throw e;
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }
            if (preparedStatement != null)
            {
                preparedStatement.close();
            }
            if (connection != null)
            {
                connection.close();
            }
        }

        return dbList;
    }


    @Override
    public AbstractDB getDB(String dbName)
    {
        // No connection is opened here; only the database part of the URL differs from jdbcUrl.
        return new RedshiftDB(RedshiftDialect.getJdbcUrl(this.ip, this.port, dbName), this.user, this.password, dbName, this.serverName, this.transferSchemaName, this.s3Instance);
    }

}

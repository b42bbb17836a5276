/*
 * Exports one Redshift table to S3 by building an UNLOAD statement and running it over a new
 * connection made from the RedshiftDB settings. The statement authorizes S3 access either with an
 * IAM role ARN or with an access key pair, both read from the S3Instance, and writes under
 * bucket/rootDir/db_schema_table/. inputTableData does nothing.
 */
package redshift;

import generic.AbstractTable;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedshiftTable extends AbstractTable
{
    public static final Logger LOGGER = LoggerFactory.getLogger(RedshiftTable.class);

    String tableName;
    String schemaName;
    String dbName;
    String fullTableName;
    S3Instance s3Instance;
    RedshiftDB redshiftDB;
    public RedshiftTable(String fullTableName, S3Instance s3Instance, RedshiftDB redshiftDB)
    {
        this.fullTableName = fullTableName;
        this.s3Instance = s3Instance;
        this.redshiftDB = redshiftDB;
        // The name is expected as db.schema.table, so "dev.public.orders" gives dbName dev,
        // schemaName public and tableName orders; fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and parts after the third are ignored.
        String[] tableNameArray = fullTableName.split("\\.");
        this.tableName = tableNameArray[2];
        this.schemaName = tableNameArray[1];
        this.dbName = tableNameArray[0];
    }

    public RedshiftTable(String tableName, String schemaName, String dbName, S3Instance s3Instance, RedshiftDB redshiftDB)
    {
        this.tableName = tableName;
        this.schemaName = schemaName;
        this.dbName = dbName;
        this.fullTableName = dbName + "." + schemaName + "." +  tableName;
        this.s3Instance = s3Instance;
        this.redshiftDB = redshiftDB;
    }

    private String getTableNameDir()
    {
        // Flattens the three names into one S3 folder name; for example dev, public and orders
        // give dev_public_orders.
        return this.dbName + "_" + this.schemaName + "_" + this.tableName;
    }

    public String getNameWithQuote(String name)
    {
        // Wraps the name in double quotes so the query refers to it as a delimited identifier.
        return "\"" + name + "\"";
    }

    @Override
    public void outputTableData() throws Exception
    {
        String unloadSQL;
        if (this.s3Instance.isUseIam())
        {
            // IAM Mode
            String awsPrefix = "aws";
            if (this.s3Instance.isChinaRegion())
            {
                // Chooses the ARN partition, giving arn:aws-cn:iam::<account>:role/<role> for
                // China regions and arn:aws:... otherwise.
                awsPrefix = "aws-cn";
            }
            StringBuilder sb = new StringBuilder(512);
            // The SELECT sits inside a single-quoted literal with the schema and table quoted
            // separately; the database name appears only in the S3 folder.
            sb.append("UNLOAD ('SELECT * FROM ").append(getNameWithQuote(this.schemaName)).append(".").append(getNameWithQuote(this.tableName)).append("') \n");
            sb.append("TO 's3://").append(this.s3Instance.getBucket()).append("/").append(this.s3Instance.getRootDir()).append("/").append(getTableNameDir()).append("/' \n");
            sb.append("IAM_ROLE 'arn:").append(awsPrefix).append(":iam::").append(this.s3Instance.getIamAccount()).append(":role/").append(this.s3Instance.getIamRole()).append("' \n");
            // The REGION clause is added only when a non-empty region is set.
            if (this.s3Instance.getRegion() != null && !this.s3Instance.getRegion().isEmpty())
            {
                sb.append("REGION '").append(this.s3Instance.getRegion()).append("' \n");
            }
            // The format string is inserted as given, so it must be valid UNLOAD FORMAT text.
            sb.append("FORMAT ").append(this.s3Instance.getFormat()).append(";");
            unloadSQL = sb.toString();
        }
        else
        {
            StringBuilder sb = new StringBuilder(512);
            sb.append("UNLOAD ('SELECT * FROM ").append(getNameWithQuote(this.schemaName)).append(".").append(getNameWithQuote(this.tableName)).append("') \n");
            sb.append("TO 's3://").append(this.s3Instance.getBucket()).append("/").append(this.s3Instance.getRootDir()).append("/").append(getTableNameDir()).append("/' \n");
            // Key-based mode puts both keys into the SQL text, so the statement goes through
            // maskSecrets before it is logged.
            sb.append("CREDENTIALS 'aws_access_key_id=").append(this.s3Instance.getAccessKey())
                    .append(";aws_secret_access_key=").append(this.s3Instance.getSecretKey()).append("' \n");
            if (this.s3Instance.getRegion() != null && !this.s3Instance.getRegion().isEmpty())
            {
                sb.append("REGION '").append(this.s3Instance.getRegion()).append("' \n");
            }
            sb.append("FORMAT ").append(this.s3Instance.getFormat()).append(";");
            unloadSQL = sb.toString();
        }
        LOGGER.info(RedshiftDialect.maskSecrets(unloadSQL));
        // Try-with-resources closes the connection whether the UNLOAD succeeds or fails.
        try (Connection connection = RedshiftDialect.getConnection(redshiftDB.getJdbcUrl(), redshiftDB.getUser(), redshiftDB.getPassword()))
        {
            int res = RedshiftDialect.executeUpdate(connection, unloadSQL);
            LOGGER.info("Successfully " + res +" tuples output from " + this.fullTableName + " to " + this.s3Instance.getRootDir() + "/" + getTableNameDir() + "/");
        }
        catch (Exception e)
        {
            LOGGER.error("Failed output data from " + this.fullTableName, e);
            // Any failure, including running out of connection retries, is logged and rethrown
            // wrapped with the table name.
            throw new Exception("Failed output data from " + this.fullTableName, e);
        }
    }


    @Override
    public void inputTableData() throws Exception
    {
    }

    @Override
    public String getFullTableName()
    {
        return fullTableName;
    }


}

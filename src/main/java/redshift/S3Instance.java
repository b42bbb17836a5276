/*
 * Holds the S3 location and the credentials that RedshiftTable uses to build an UNLOAD statement.
 * The two IAM constructors take an account and a role and leave the access keys null. The key
 * constructor takes an access key pair, leaves the IAM fields null and forces useIam to false.
 * RedshiftTable chooses its authorization clause from useIam.
 */
package redshift;

import generic.AbstractOSS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Instance extends AbstractOSS
{
    public static final Logger LOGGER = LoggerFactory.getLogger(S3Instance.class);

    String region;

    String accessKey;

    String secretKey;

    String iamAccount;

    String iamRole;

    String bucket;

    String rootDir;

    String format;

    /**
     * When true, RedshiftTable writes an IAM_ROLE clause; when false, it writes a CREDENTIALS
     * clause with the keys.
     */
    boolean useIam;
    /**
     * Only the eight-argument constructor can set this, and it makes RedshiftTable use the aws-cn
     * ARN partition.
     */
    boolean isChinaRegion;

    public S3Instance(String region, String iamAccount, String iamRole, String bucket, String rootDir, String format, boolean useIam)
    {
        this.region = region;
        this.iamAccount = iamAccount;
        this.iamRole = iamRole;
        this.bucket = bucket;
        this.rootDir = rootDir;
        this.format = format;
        this.useIam = useIam;
        this.isChinaRegion = false;
    }


    public S3Instance(String region, String iamAccount, String iamRole, String bucket, String rootDir, String format, boolean useIam, boolean chinaRegion)
    {
        this.region = region;
        this.iamAccount = iamAccount;
        this.iamRole = iamRole;
        this.bucket = bucket;
        this.rootDir = rootDir;
        this.format = format;
        this.useIam = useIam;
        this.isChinaRegion = chinaRegion;
    }

    public S3Instance(String region, String accessKey, String secretKey, String bucket, String rootDir, String format)
    {
        this.region = region;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucket = bucket;
        this.rootDir = rootDir;
        this.format = format;
        this.useIam = false;
        this.isChinaRegion = false;
    }

    public String getRegion()
    {
        return region;
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    public String getIamAccount()
    {
        return iamAccount;
    }

    public String getIamRole()
    {
        return iamRole;
    }

    public String getBucket()
    {
        return bucket;
    }

    public String getRootDir()
    {
        return rootDir;
    }

    public String getFormat()
    {
        return format;
    }

    public boolean isUseIam() {
        return useIam;
    }

    public boolean isChinaRegion() {
        return isChinaRegion;
    }
}

/*
 * Holds the OSS settings used when moving table data. EltaraDB puts the bucket and endpoint into
 * CREATE SERVER and the access and secret keys into the user mapping. EltaraTable uses the root
 * dir and format in each foreign table's options. Values are stored as passed, with no checks.
 */
package eltara;

import generic.AbstractOSS;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSSInstance extends AbstractOSS {
    public static final Logger LOGGER = LoggerFactory.getLogger(OSSInstance.class);
    String endpoint;
    String accessKey;
    String secretKey;
    String bucket;
    String rootDir;
    /**
     * The constructor always assigns format, so this default is replaced, even by null.
     */
    String format = "parquet";
    List<String> nameList;

    public OSSInstance(String endpoint, String accessKey, String secretKey, String bucket, String rootDir, String format)
    {
        this.endpoint = endpoint;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucket = bucket;
        this.rootDir = rootDir;
        this.nameList = new ArrayList<>();
        this.format = format;
    }

    public String getEndpoint() {
        return endpoint;
    }
    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getBucket() {
        return bucket;
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getFormat() {
        return format;
    }
}

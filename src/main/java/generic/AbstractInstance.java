/*
 * Declares the instance contract: attach an object storage instance, list database names, and get
 * a database by name.
 */
package generic;

import java.util.List;

public abstract class AbstractInstance {
    public abstract void setObjectStorageInstance(AbstractOSS objectStorageInstance);

    public abstract List<String> getDBList() throws Exception;

    public abstract AbstractDB getDB(String dbName);
}

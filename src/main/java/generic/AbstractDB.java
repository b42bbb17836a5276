/*
 * Declares the database contract: list table names, get table handles by full name (optionally
 * with a new name), get a DDL object, and run setup and cleanup.
 */
package generic;

import java.util.List;

public abstract class AbstractDB {
    public abstract List<String> getTableList() throws Exception;

    public abstract AbstractTable getTable(String fullTableName);

    public abstract AbstractTable getTable(String fullTableName, String newFullTableName);

    public abstract AbstractDDL getDDL();

    public abstract void setup();

    public abstract void cleanup();
}

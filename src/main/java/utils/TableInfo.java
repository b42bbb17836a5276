/*
 * Mutable holder for one table's database, schema, name, parent and partition, foreign and view
 * flags; boxed fields start null.
 */
package utils;

public class TableInfo {
    public String dbName;
    public String schemaName;
    public String tableName;
    public Boolean isPartitioned;
    public String parentSchema;
    public String parentTable;
    public Boolean isForeign;
    public Boolean isView;

    public TableInfo() {
    }
}

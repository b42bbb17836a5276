/*
 * Declares the table contract: output and input of table data, and the table's full name.
 */
package generic;

public abstract class AbstractTable {
    public AbstractTable() {
    }

    public abstract void outputTableData() throws Exception;
    public abstract void inputTableData() throws Exception;
    public abstract String getFullTableName();
}

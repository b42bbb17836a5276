package generic;

/**
 * Produces DDL text and turns the DDL in a dump file into another form.
 */
public abstract class AbstractDDL {
    public abstract String getDDL();

    public abstract String transformDDLToADB(String ddlFilePath);
}

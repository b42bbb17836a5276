package generic;

/**
 * Produces DDL text and turns a given DDL string into another form.
 */
public abstract class AbstractDDL {
    public abstract String getDDL();

    public abstract String tranfsormDDLToADB(String DDL);
}

package rallemex.dorvefen.tidytable.sql;

import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.tidytable.TidyTableScalarEntityColumn;

/**
 * A column of the result of a SQL query.
 */
public class SqlTidyTableColumn extends TidyTableScalarEntityColumn {

    /**
     * The SQL column name serves as both name and caption.
     */
    public SqlTidyTableColumn(String name) {
        super(TidyTableClassID.SQL_TABLE, name);
    }
}

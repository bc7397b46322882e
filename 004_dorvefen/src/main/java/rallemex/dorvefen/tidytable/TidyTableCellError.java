package rallemex.dorvefen.tidytable;

/**
 * The error of a cell of a tidy table column (serialized with the column).
 */
public class TidyTableCellError {

    private final String code;

    private final String description;

    /**
     * Code and description are stored as given, null included, and never change afterwards.
     */
    public TidyTableCellError(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}

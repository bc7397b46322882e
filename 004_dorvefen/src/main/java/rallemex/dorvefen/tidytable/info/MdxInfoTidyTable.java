package rallemex.dorvefen.tidytable.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of an MDX statement that gives information instead of cells (e.g. a schema
 * statement): a message and name/value lines.
 */
public class MdxInfoTidyTable {

    private final String classID = "MDX_INFO";

    private final String message;

    /**
     * getInfos hands out this list itself, so callers add the name/value arrays through it.
     */
    private final List<String[]> infos = new ArrayList<>();

    public MdxInfoTidyTable(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public List<String[]> getInfos() {
        return infos;
    }
}

package rallemex.dorvefen.tidytable;

/**
 * The name and caption of a tidy table column.
 */
public class TidyTableNameCaption {

    private final String name;

    private final String caption;

    public TidyTableNameCaption(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Gives the name only, so logs and string concatenation never show the caption.
     */
    @Override
    public String toString() {
        return name;
    }
}

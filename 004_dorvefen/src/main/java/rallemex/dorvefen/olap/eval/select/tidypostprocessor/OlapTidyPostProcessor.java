package rallemex.dorvefen.olap.eval.select.tidypostprocessor;

/**
 * A processing step applied to the tidy table of an MDX result, registered by name.
 */
public abstract class OlapTidyPostProcessor {
    private final String name;

    /**
     * The name is the key of the step; subclasses pass their NAME constant.
     */
    protected OlapTidyPostProcessor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

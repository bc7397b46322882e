package rallemex.dorvefen.olap.eval.select.tidypostprocessor;

/**
 * The first step: the tidy table of the MDX result itself.
 */
public class OlapMdxResultTidyPostProcessor extends OlapTidyPostProcessor {
    /**
     * The name under which this step is registered and looked up.
     */
    public static final String NAME = "mdxResult";

    public OlapMdxResultTidyPostProcessor() {
        super(NAME);
    }
}

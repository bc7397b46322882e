package rallemex.dorvefen.olap.eval.select.tidypostprocessor;

/**
 * Multiple linear regression over the numeric columns of the tidy table.
 */
public class OlapMultiLinearRegressionTidyPostProcessor extends OlapTidyPostProcessor {
    /**
     * The name under which this step is registered and looked up.
     */
    public static final String NAME = "multiLinearRegression";

    public OlapMultiLinearRegressionTidyPostProcessor() {
        super(NAME);
    }
}

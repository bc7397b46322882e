/*
 * Holds one shared registry of tidy post-processors that the private constructor fills once and
 * that is read by each processor's own name. Keys are compared with the hashing strategy from
 * OlapCaseInsensitiveName instead of plain String equality, and an unknown name returns null.
 */
package rallemex.dorvefen.olap.eval.select.tidypostprocessor;

import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapTidyPostProcessorRepository {

    private final THashMap<String, OlapTidyPostProcessor> processors =
            new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);

    public static final OlapTidyPostProcessorRepository INSTANCE = new OlapTidyPostProcessorRepository();

    private OlapTidyPostProcessorRepository() {
        register(new OlapMdxResultTidyPostProcessor());
        register(new OlapMultiLinearRegressionTidyPostProcessor());
    }

    private void register(OlapTidyPostProcessor processor) {
        // A later processor whose name is equal under the key strategy replaces an earlier one.
        processors.put(processor.getName(), processor);
    }

    public Set<String> getTidyPostProcessorNames() {
        return processors.keySet();
    }

    @Nullable
    public OlapTidyPostProcessor getTidyPostProcessor(String name) {
        return processors.get(name);
    }
}

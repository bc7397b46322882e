package rallemex.dorvefen.configuration.component.plugins.function;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPlugin;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;

import java.util.List;

/**
 * A plugin entry defining MDX functions.
 */
public abstract class OlapConfFunctionPlugin extends OlapConfPlugin {

    /**
     * Registers the functions (once set up and validated) and returns them.
     */
    public abstract List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException;
}

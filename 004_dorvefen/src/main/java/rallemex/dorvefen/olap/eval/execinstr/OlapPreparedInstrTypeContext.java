package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * Context of the type analysis of prepared instructions (isScalar).
 */
public class OlapPreparedInstrTypeContext {
    private final IOlapPrepareContext prepareContext;

    public OlapPreparedInstrTypeContext(IOlapPrepareContext prepareContext) {
        this.prepareContext = prepareContext;
    }

    public IOlapPrepareContext getPrepareContext() {
        return prepareContext;
    }
}

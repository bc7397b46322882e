package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * State shared while building the GF tree of one evaluation.
 */
public class GFNodeBuildContext {
    private final boolean withInstrExecListener;

    /**
     * This records whether the nodes of the tree are built for an instruction execution listener.
     */
    public GFNodeBuildContext(boolean withInstrExecListener) {
        this.withInstrExecListener = withInstrExecListener;
    }
}
